/*
 * Maps a browse style string to the row layout, grid column count and display switches that the
 * list (L1) and detail (L2) screens read. Each function is a pure lookup with no shared state, so
 * callers may query them in any order. Unknown styles get the plain row layout, no grid span,
 * linear stats and none of the special L2 features.
 */
package com.example.androidemptyproject.ui.discover

import com.example.androidemptyproject.R

/**
 * 浏览页风格 → 布局 / 能力。未知 style 回退 item_plant_row 列表布局。
 */
object DiscoverBrowseStyles {

    /**
     * Several styles share one layout: for example "bloom_grid" and "notebook_index" both use the
     * tile layout, while "stack_stat_table" uses the same row layout as unknown styles.
     */
    fun itemLayout(style: String): Int = when (style) {
        "cycle_table", "interval_split" -> R.layout.item_table_row
        "checklist_board" -> R.layout.item_plant_check
        "stack_stat_table" -> R.layout.item_plant_row
        "mood_focus", "bloom_grid", "cover_wall", "notebook_index" -> R.layout.item_plant_tile
        else -> R.layout.item_plant_row
    }

    /**
     * Null means the style defines no column count; only the four tile styles get one, for example
     * "notebook_index" gives 3 while "cycle_table" gives null.
     */
    fun gridSpan(style: String): Int? = when (style) {
        "bloom_grid", "cover_wall" -> 2
        "mood_focus", "notebook_index" -> 3
        else -> null
    }

    // --- L1 列表页能力 ---

    fun hideViewToggle(style: String): Boolean = true

    /**
     * Linear stats and the stats grid never hold together, because the two grid styles are
     * excluded here: "stack_stat_table" is false here and true in showStatsGrid, while an unknown
     * style is true here and false there.
     */
    fun showLinearStats(style: String): Boolean =
        style !in setOf(
            "checklist_board", "cover_wall", "interval_split", "split_status_rail",
            "timeline_care", "mood_focus",
        ) && style != "stack_stat_table" && style != "bloom_grid"

    fun showStatsGrid(style: String): Boolean =
        style == "stack_stat_table" || style == "bloom_grid"

    /**
     * Five styles use chips; "cycle_table" and "interval_split" get chips even though they also
     * use the table row layout.
     */
    fun useStatusChips(style: String): Boolean =
        style == "cover_wall" || style == "bloom_grid" || style == "timeline_care" ||
            style == "cycle_table" || style == "interval_split"

    // --- L2 详情页能力 ---

    /** 标签目录（stack_stat_table / notebook_index） */
    fun useTagDirectoryL2(style: String): Boolean =
        style == "stack_stat_table" || style == "notebook_index"

    /** 状态分布比例条（split_status_rail / interval_split） */
    fun useStatusRailL2(style: String): Boolean =
        style == "split_status_rail" || style == "interval_split"

    /** 按照料日期分组的时间线（timeline_care） */
    fun useTimeline(style: String): Boolean = style == "timeline_care"

    /** 复选框（checklist_board：勾选状态见 CareChecklistPrefs） */
    fun useChecklist(style: String): Boolean = style == "checklist_board"

    /** hero 专注区（mood_focus） */
    fun useHeroFocus(style: String): Boolean = style == "mood_focus"

    /** 标注"共 N 盆"（cover_wall / timeline_care） */
    fun showPlantsCountLine(style: String): Boolean = style == "cover_wall" || style == "timeline_care"

    /** 标注逾期内容（interval_split） */
    fun showOverdueLine(style: String): Boolean = style == "interval_split"
}
