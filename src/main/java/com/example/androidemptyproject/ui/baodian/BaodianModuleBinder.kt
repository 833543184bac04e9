package com.example.androidemptyproject.ui.baodian

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R
import com.example.androidemptyproject.net.api.FlowerModuleDto

/**
 * 宝典顶部模块行：每个模块一个入口（图标 + 名称）。
 * Every layout style uses the same tab item; [style] is taken so callers need not care.
 */
object BaodianModuleBinder {

    /** The module a style opens on. Every style starts on care, as CategoryFragment does. */
    fun defaultModule(style: String): String = "care"

    /**
     * Rebuilds [row] with one item per module, in the given order. Each item is tagged with its
     * module code, which updateSelection compares. A code missing from [icons] hides the icon.
     */
    fun bind(
        style: String,
        row: LinearLayout,
        modules: List<FlowerModuleDto>,
        inflater: LayoutInflater,
        icons: Map<String, Int>,
        onClick: (String) -> Unit,
    ) {
        row.removeAllViews()
        for (m in modules) {
            val item = inflater.inflate(R.layout.item_module_tab, row, false)
            val icon = item.findViewById<ImageView>(R.id.iv_icon)
            val iconRes = icons[m.code]
            if (iconRes != null) icon.setImageResource(iconRes) else icon.visibility = View.GONE
            item.findViewById<TextView>(R.id.tv_name).text = m.name
            item.tag = m.code
            item.setOnClickListener { onClick(m.code) }
            row.addView(item)
        }
    }

    /** Highlights the item whose tag is [code]; all the others are cleared. */
    fun updateSelection(row: LinearLayout, code: String, style: String) {
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            val on = child.tag == code
            child.isSelected = on
            // Same look as the chips in CategoryFragment: a resource id of 0 clears the background.
            child.setBackgroundResource(if (on) R.drawable.bg_chip_selected else 0)
            child.findViewById<TextView?>(R.id.tv_name)?.setTextColor(
                ContextCompat.getColor(row.context, if (on) R.color.leaf else R.color.ink_muted)
            )
        }
    }
}
