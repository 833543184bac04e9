/*
 * Checks the category tab's flower and vegetable calendar modules. It covers the month tiles per
 * region, the solar-term card, the month screen opened from a tile, and the region row that
 * filters both calendars. Every module or region switch reloads the month list asynchronously, so
 * each check goes through awaitMonths.
 */
package com.example.androidemptyproject

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.ui.baodian.CalendarMonthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarTest : AppTestBase() {

    @Test
    fun flowerAndVegCalendarsByRegionAndMonth() {
        val main = launchMain()
        // The ready check waits for the eight default care types, so the tab has loaded before a
        // calendar module is chosen.
        val tab = main.showTab(R.id.tab_category, "tag_category") {
            it.findViewById<RecyclerView>(R.id.rv_l2).adapter?.itemCount == 8
        }
        val months = tab.findViewById<RecyclerView>(R.id.rv_l2)
        /** Waits for [count] month tiles, the first one showing [first]. */
        fun awaitMonths(count: Int, first: String) = idleUntil("$count months from $first") {
            months.adapter!!.itemCount == count &&
                months.findViewHolderForAdapterPosition(0)?.itemView?.let { "${it.text(R.id.tv_name)} ${it.text(R.id.tv_meta)}" } == first
        }

        tab.findViewWithTag<View>("flower_calendar").performClick()
        awaitMonths(9, "2月 矮牵牛") // 1, 7 and 12 have no plant with an article
        assertTrue(tab.findViewById<View>(R.id.card_solar).isShown)
        assertEquals(SolarTermTips.currentTerm().name, tab.text(R.id.tv_solar_title))
        assertTrue(tab.text(R.id.tv_climate).startsWith("华北："))

        // The second tile is March here. The started intent is built into a real
        // CalendarMonthActivity so its sections can be read.
        months.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val month = Robolectric.buildActivity(CalendarMonthActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val sections = month.findViewById<LinearLayout>(R.id.sections_container)
        idleUntil("month sections") { sections.childCount > 0 }
        assertEquals("3月 · 华北 · 花卉日历", month.findViewById<TextView>(R.id.tv_title).text.toString())
        // Each section is read as its heading followed by its plant names, in display order.
        assertEquals(
            listOf("播种 百日草、矮牵牛", "定植 月季", "移栽 绣球、栀子花"),
            sections.children.map { "${it.text(R.id.tv_section)} ${it.text(R.id.tv_body)}" }.toList(),
        )

        val regions = tab.findViewById<LinearLayout>(R.id.type_row)
        // Seven regions are offered. Index 1 switches the climate line to 华东 and reloads ten
        // months, starting with January.
        assertEquals(7, regions.childCount)
        regions.getChildAt(1).performClick()
        assertTrue(tab.text(R.id.tv_climate).startsWith("华东："))
        awaitMonths(10, "1月 蜡梅")

        // Once closed, the solar-term card stays hidden after switching to the vegetable calendar,
        // and the chosen region carries over as well.
        tab.findViewById<View>(R.id.btn_close_solar).performClick()
        assertFalse(tab.findViewById<View>(R.id.card_solar).isShown)
        tab.findViewWithTag<View>("veg_calendar").performClick()
        awaitMonths(10, "1月 生菜")
        assertFalse(tab.findViewById<View>(R.id.card_solar).isShown)
        assertTrue(tab.text(R.id.tv_climate).startsWith("华东："))
    }
}
