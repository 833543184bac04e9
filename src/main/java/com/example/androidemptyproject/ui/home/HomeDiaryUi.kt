/*
 * Chooses, from a home style string, the starting sub-tab, the feed module for a sub-tab and which
 * optional rows of an inflated view are visible. The same ten styles appear in defaultSubTab and
 * applyShell. Each of them starts on sub-tab 2 and hides the sub-tab row. Any other style starts
 * on sub-tab 0 and leaves that row untouched.
 */
package com.example.androidemptyproject.ui.home

import android.view.View
import com.example.androidemptyproject.R

/** 首页示意稿 [homeStyle]：隐藏不用的 Chip / 副 Tab */
object HomeDiaryUi {

    /**
     * Example: "diary_mood" gives 2, which feedModuleForSubTab turns into "care". An unknown or
     * misspelled style falls through to 0 and therefore "wiki".
     */
    fun defaultSubTab(homeStyle: String): Int = when (homeStyle) {
        "diary_split_axis",
        "diary_tag_search",
        "diary_split_panel",
        "diary_excerpt",
        "diary_mood",
        "diary_tag_chips",
        "diary_by_plant",
        "diary_timeline",
        "diary_week_chips",
        "diary_solar" -> 2
        else -> 0
    }

    /** 当前副 Tab 下应展示的 feed 流 module */
    fun feedModuleForSubTab(subTab: Int): String =
        if (subTab == 0) "wiki" else "care"

    /**
     * 按 homeStyle 收起不用的组件，并显示该样式需要的行。
     */
    fun applyShell(view: View, homeStyle: String) {
        // A missing id yields null, and the null-tolerant hide and show below then do nothing, so
        // a layout lacking one of these rows still works.
        val subTabRow = view.findViewById<View>(R.id.sub_tab_row)
        val moodRow = view.findViewById<View>(R.id.home_mood_row)
        val weekRow = view.findViewById<View>(R.id.home_week_chip_row)
        val tagRow = view.findViewById<View>(R.id.home_tag_chip_row)
        val dateRow = view.findViewById<View>(R.id.home_date_chip_row)
        // The timeline style also shows the date row's container. This is null if the date row is
        // absent or its parent is not a View.
        val selectionRow = dateRow?.parent as? View
        val split = view.findViewById<View>(R.id.home_diary_split)
        val solar = view.findViewById<View>(R.id.tv_home_solar)
        val expand = view.findViewById<View>(R.id.btn_expand_search)
        val search = view.findViewById<View>(R.id.et_diary_search)

        // These seven views are set to GONE first, so any of them shown for a previous style
        // disappear when applyShell runs again with another style.
        moodRow.hide()
        weekRow.hide()
        tagRow.hide()
        split.hide()
        solar.hide()
        expand.hide()
        search.hide()

        when (homeStyle) {
            "diary_split_axis" -> {
                subTabRow.hide()
                split.show()
            }
            "diary_tag_search" -> {
                subTabRow.hide()
                tagRow.show()
                expand.show()
            }
            "diary_split_panel" -> {
                subTabRow.hide()
                split.show()
            }
            "diary_excerpt" -> subTabRow.hide()
            "diary_mood" -> {
                subTabRow.hide()
                moodRow.show()
            }
            "diary_tag_chips" -> {
                subTabRow.hide()
                tagRow.show()
            }
            "diary_by_plant" -> subTabRow.hide()
            "diary_timeline" -> {
                subTabRow.hide()
                dateRow.show()
                selectionRow.show()
            }
            "diary_week_chips" -> {
                subTabRow.hide()
                weekRow.show()
            }
            "diary_solar" -> {
                subTabRow.hide()
                solar.show()
            }
            else -> Unit
        }
    }

    private fun View?.hide() {
        this?.visibility = View.GONE
    }

    private fun View?.show() {
        this?.visibility = View.VISIBLE
    }
}
