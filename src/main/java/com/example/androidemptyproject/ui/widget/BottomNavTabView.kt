/*
 * Builds one bottom-navigation tab in code as a vertical stack of an icon over a label. The init
 * block sets the layout and creates a single two-state colour list that both children share. bind
 * then fills in the icon, text and accessibility description, and can be called again to change
 * them.
 */
package com.example.androidemptyproject.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R

/**
 * 底部导航的一个标签：上图标、下文字。
 * The selected state reaches both children through LinearLayout's own dispatch, and their colour
 * lists switch between tab_selected and tab_unselected.
 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val iconView = ImageView(context)
    private val labelView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Clickable and focusable let the whole tab, not just its children, take taps and focus.
        isClickable = true
        isFocusable = true
        // The state_selected entry must come first: a ColorStateList uses the first state set that
        // matches, and the empty set matches every state, so reversing the order would always give
        // the unselected colour.
        val tint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(
                ContextCompat.getColor(context, R.color.tab_selected),
                ContextCompat.getColor(context, R.color.tab_unselected),
            )
        )
        val iconSize = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        iconView.imageTintList = tint
        addView(iconView, LayoutParams(iconSize, iconSize))
        labelView.setTextColor(tint)
        // getDimension already returns pixels, so COMPLEX_UNIT_PX stops setTextSize from scaling
        // the value a second time as sp.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_meta))
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(iconRes: Int, label: String) {
        iconView.setImageResource(iconRes)
        labelView.text = label
        // The label doubles as the content description, so screen readers announce the tab by its
        // text.
        contentDescription = label
    }
}
