package com.example.androidemptyproject.ui.main

import androidx.annotation.DrawableRes
import com.example.androidemptyproject.R

/** 每个底部标签对应的整页装饰背景 */
object TabDecorBackground {

    /** The hub tab, like any id without its own decor, gets the app's main background. */
    @DrawableRes
    fun decorForTab(tabId: Int): Int = when (tabId) {
        R.id.tab_home -> R.drawable.bg_tab_home
        R.id.tab_discover -> R.drawable.bg_tab_discover
        R.id.tab_category -> R.drawable.bg_tab_category
        R.id.tab_mine -> R.drawable.bg_tab_mine
        else -> R.drawable.bg_app_main
    }
}
