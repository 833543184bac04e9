package com.example.androidemptyproject.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.example.androidemptyproject.R

/** 沉浸式系统栏：内容画到状态栏/导航栏下面，再按需把系统栏的高度补成 padding */
object SystemBars {

    /** Hero views a tab layout may hold; the first one found takes the status bar inset. */
    private val HERO_IDS = listOf(
        R.id.baodian_hero,
        R.id.bookmark_hero,
        R.id.plants_tab_hero,
        R.id.tab_hero_root,
    )

    /**
     * Lets the window draw behind the system bars. Views that must stay clear of them call
     * applySystemBarInsets after setContentView.
     */
    fun enableEdgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /**
     * Adds the system bar sizes to [rootView]'s own padding on the chosen sides; horizontal means
     * both left and right. Stable insets keep their size while the bars are hidden. The padding
     * the view had at this call is the base, so repeated inset passes do not add up.
     */
    fun applySystemBarInsets(
        rootView: View,
        top: Boolean = false,
        bottom: Boolean = false,
        horizontal: Boolean = false,
        stable: Boolean = false,
    ) {
        val left = rootView.paddingLeft
        val topPad = rootView.paddingTop
        val right = rootView.paddingRight
        val bottomPad = rootView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val bars = if (stable) {
                insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
            } else {
                insets.getInsets(WindowInsetsCompat.Type.systemBars())
            }
            v.setPadding(
                left + if (horizontal) bars.left else 0,
                topPad + if (top) bars.top else 0,
                right + if (horizontal) bars.right else 0,
                bottomPad + if (bottom) bars.bottom else 0,
            )
            insets
        }
        ViewCompat.requestApplyInsets(rootView)
    }

    /** Extension form for use inside `with(SystemBars) { … }`; same padding as above. */
    fun View.applySystemBarInsets(bottom: Boolean = false, horizontal: Boolean = false) {
        SystemBars.applySystemBarInsets(rootView = this, bottom = bottom, horizontal = horizontal)
    }

    /**
     * A tab whose layout has a hero view lets it reach under the status bar and pads it by the
     * bar height. Layouts without one are left as they are.
     */
    fun applyImmersiveTabHeroIfPresent(root: View) {
        val hero = HERO_IDS.firstNotNullOfOrNull { root.findViewById<View?>(it) } ?: return
        applySystemBarInsets(hero, top = true)
    }
}
