/*
 * Exercises the category tab of MainActivity: its four module buttons, the care-type grid with
 * plant counts, the single all-wiki cell, and the plant list screen each of them opens.
 * openCategory launches a fresh activity and stores it in main, so later steps can read the
 * intents it starts. Two tests use an unreachable server or a held request. They check that the
 * built-in modules still show, and that a late answer for an earlier module doesn't replace the
 * one on screen.
 */
package com.example.androidemptyproject

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.ui.baodian.BaodianPlantListActivity
import com.example.androidemptyproject.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CategoryTabTest : AppTestBase() {

    /**
     * Set by openCategory, which every test calls first, so it is never read before assignment.
     */
    private lateinit var main: MainActivity

    /** The category tab, once [ready] holds for its view. */
    private fun openCategory(ready: (View) -> Boolean = { it.findViewById<RecyclerView>(R.id.rv_l2).adapter?.itemCount == 8 }): View {
        main = launchMain()
        return main.showTab(R.id.tab_category, "tag_category", ready)
    }

    /**
     * Collects the label of each module button in row order.
     */
    private fun View.moduleNames() =
        findViewById<LinearLayout>(R.id.module_row).children.map { it.text(R.id.tv_name) }.toList()

    @Test
    fun careTypesWithCountsOpenThePlantList() {
        val tab = openCategory()
        assertEquals(listOf("百科", "养护", "花卉日历", "蔬菜日历"), tab.moduleNames())
        assertTrue(tab.findViewWithTag<View>("care").isSelected)
        val types = tab.findViewById<RecyclerView>(R.id.rv_l2)
        // Rows are read by adapter position. Index 3 is the foliage type with four plants.
        assertEquals("木本花卉" to "4 种", types.row(0).text(R.id.tv_name) to types.row(0).text(R.id.tv_meta))
        val foliage = types.row(3)
        assertEquals("观叶植物" to "4 种", foliage.text(R.id.tv_name) to foliage.text(R.id.tv_meta))
        foliage.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(BaodianPlantListActivity::class.java.name, started.component!!.className)
        // The click only records an intent, so the list screen is built from it to check that it
        // loads exactly the four foliage plants.
        val list = Robolectric.buildActivity(BaodianPlantListActivity::class.java, started).setup().get()
        idleUntil("foliage plants") { list.findViewById<RecyclerView>(R.id.rv_plants).adapter!!.itemCount == 4 }
        assertEquals("观叶植物", list.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun builtInModulesWhenTheServerFails() {
        pointAtNoServer()
        // With no server, the module row still shows the four built-in modules, and the failed
        // care-type load reports the network message as a toast.
        val tab = openCategory { it.moduleNames().size == 4 }
        assertEquals(listOf("百科", "养护", "花卉日历", "蔬菜日历"), tab.moduleNames())
        idleUntil("care failure toast") { ShadowToast.getTextOfLatestToast() == "网络连接失败，请检查网络后重试" }
    }

    @Test
    fun wikiAllCellOpensTheWikiPlantList() {
        val tab = openCategory()
        tab.findViewWithTag<View>("wiki").performClick()
        val cells = tab.findViewById<RecyclerView>(R.id.rv_l2)
        idleUntil("wiki all cell") { cells.adapter!!.itemCount == 1 }
        assertEquals("全部百科" to "5 种", cells.row(0).text(R.id.tv_name) to cells.row(0).text(R.id.tv_meta))
        assertEquals("共 5 个百科分类", tab.text(R.id.tv_selected_hint))
        cells.row(0).performClick()
        val list = Robolectric.buildActivity(BaodianPlantListActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val plants = list.findViewById<RecyclerView>(R.id.rv_plants)
        idleUntil("wiki plants") { plants.adapter!!.itemCount == 5 }
        assertEquals("全部百科 · 共 5 种", list.findViewById<TextView>(R.id.tv_count_hint).text.toString())
        assertEquals("牡丹", plants.row(0).text(R.id.tv_name))
    }

    @Test
    fun aLateCareAnswerLeavesTheNextModuleShown() {
        // Holds the care categories response, so the wiki module can be chosen while care is still
        // pending. use closes the proxy when the block ends.
        HoldingProxy { it.startsWith("baodian/categories?module=care") }.use { proxy ->
            val tab = openCategory { it.findViewWithTag<View>("wiki") != null }
            tab.findViewWithTag<View>("wiki").performClick()
            val cells = tab.findViewById<RecyclerView>(R.id.rv_l2)
            idleUntil("wiki all cell") { cells.adapter?.itemCount == 1 }
            // The care answer arrives only now, and it must leave the wiki cell visible with its
            // hint unchanged.
            proxy.release()
            assertEquals(View.VISIBLE to 1, cells.visibility to cells.adapter!!.itemCount)
            assertEquals("共 5 个百科分类", tab.text(R.id.tv_selected_hint))
        }
    }
}
