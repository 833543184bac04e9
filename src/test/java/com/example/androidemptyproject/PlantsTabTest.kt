/*
 * Drives the discover tab of the main screen under Robolectric, starting from the three plants the
 * home tab seeds on first launch. It ticks one row's checkbox, presses batch water and checks the
 * care logs written to the Room database. It then gives the first row a cover photo, searches,
 * opens the detail and add screens, and finally deletes every plant to reach the empty state. All
 * steps share one database and one list view, so each later assertion counts on the logs and rows
 * the earlier steps left behind.
 */
package com.example.androidemptyproject

import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlantsTabTest : AppTestBase() {

    /**
     * Reads names in the order of the attached child rows, so only rows that are laid out count;
     * all three seeded plants fit on screen.
     */
    private fun names(rv: RecyclerView) =
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }

    /**
     * first throws NoSuchElementException when no attached row shows the name, which fails the
     * test at that step.
     */
    private fun row(rv: RecyclerView, name: String) = (0 until rv.childCount).map(rv::getChildAt)
        .first { it.findViewById<TextView>(R.id.tv_name).text.toString() == name }

    @Test
    fun checklistWatersSearchesOpensAndShowsEmptyState() {
        val main = launchMain()
        val db = AppDatabase.get(main)
        // The home tab seeds the sample plants on the first start; the user switches tabs after it.
        idleUntil("the seeded plants") { runBlocking { db.plantDao().allPlants() }.size == 3 }
        val root = main.showTab(R.id.tab_discover, "tag_discover") {
            it.findViewById<RecyclerView>(R.id.rv_plants).childCount == 3
        }
        val list = root.findViewById<RecyclerView>(R.id.rv_plants)
        val progress = root.findViewById<TextView>(R.id.tv_checklist_progress)
        // No care log exists yet, so the progress reads 0 of 3.
        assertEquals("今日已完成 0 / 3", progress.text.toString())
        val jasmine = row(list, "茉莉·重瓣")
        assertEquals("每 2 天浇一次", jasmine.findViewById<TextView>(R.id.tv_meta).text.toString())

        fun logs() = runBlocking { db.careLogDao().logsBetween(0, Long.MAX_VALUE) }
        // Maps each plant name to its database id, so each log's plantId can be tied back to a
        // plant.
        val ids = runBlocking { db.plantDao().allPlants() }.associate { it.name to it.id }
        val jasmineId = ids.getValue("茉莉·重瓣")
        jasmine.findViewById<CheckBox>(R.id.cb_done).performClick()
        idleUntil("the watering log") { logs().size == 1 }
        assertEquals(jasmineId to "water", logs()[0].let { it.plantId to it.type })
        assertEquals("今日已完成 1 / 3", progress.text.toString())

        root.findViewById<View>(R.id.btn_batch_water).performClick()
        idleUntil("the batch toast") { ShadowToast.getTextOfLatestToast() == "已为全部植物记下浇水" }
        // Batch water adds one water log per plant, so the already ticked jasmine has 2 and the
        // other two plants have 1 each, four logs in all.
        assertEquals(ids.values.associateWith { if (it == jasmineId) 2 else 1 }, logs().groupingBy { it.plantId }.eachCount())

        // The first row gets a cover; the search result that takes over that row shows none.
        val photo = File(main.filesDir, "cover.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The plant shown in the first row is looked up by its name to get its id.
        val first = runBlocking { db.plantDao().getById(ids.getValue(names(list)[0])) }!!
        runBlocking { db.plantDao().update(first.copy(coverUri = Uri.fromFile(photo).toString())) }
        fun cover(row: View) = row.findViewById<ImageView>(R.id.iv_icon).drawable
        idleUntil("the cover") { cover(list.getChildAt(0)) != null }
        val search = root.findViewById<EditText>(R.id.et_search)
        // The padded query is expected to match exactly the one plant named with it.
        search.setText(" 白掌 ")
        idleUntil("the search result") { names(list) == listOf("白掌·一帆风顺") }
        // The row view is reused for a plant with no cover, so its icon drawable must be cleared,
        // not left from the previous plant.
        assertNull(cover(list.getChildAt(0)))
        row(list, "白掌·一帆风顺").performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(PlantDetailActivity::class.java.name, detail.component?.className)
        // The default of 0 makes a missing plant_id extra fail the comparison.
        assertEquals(ids.getValue("白掌·一帆风顺"), detail.getLongExtra("plant_id", 0))
        search.setText("")

        root.findViewById<View>(R.id.btn_add_plants_fab).performClick()
        assertEquals(AddPlantActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        val repo = LocalDataRepository(main)
        // Plants are deleted through the repository rather than the UI, so the tab must pick up
        // the change on its own.
        runBlocking { ids.values.forEach { repo.deletePlant(it) } }
        idleUntil("the empty state") { root.findViewById<View>(R.id.empty_plants).isShown }
        root.findViewById<View>(R.id.btn_batch_water).performClick()
        // With no plants, batch water writes nothing and only shows this toast.
        assertEquals("还没有植物，先添加一株吧", ShadowToast.getTextOfLatestToast())
        root.findViewById<View>(R.id.btn_add_empty).performClick()
        assertEquals(AddPlantActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
