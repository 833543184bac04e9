package com.example.androidemptyproject.ui.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.androidemptyproject.AppTestBase
import com.example.androidemptyproject.HoldingProxy
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.SolarTermTips
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.diary.DiaryDetailActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest : AppTestBase() {

    /**
     * Each child is read as a TextView; chips are TextViews.
     */
    private fun ViewGroup.texts() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    /**
     * Returns null while the row is not laid out, so idleUntil can poll before the list fills.
     */
    private fun RecyclerView.title(row: Int) = getChildAt(row)?.findViewById<TextView>(R.id.tv_title)?.text?.toString()

    @Test
    fun morningRoundSubmitsTheZoneAndAnEmptyZoneGivesAToast() {
        val activity = launchMain()
        val zones = activity.findViewById<ChipGroup>(R.id.chip_patrol_zones)
        val formulas = activity.findViewById<ChipGroup>(R.id.chip_patrol_formulas)
        val patrol = activity.findViewById<RecyclerView>(R.id.rv_patrol_plants)
        // Each zone label carries its plant count in brackets; the three seeded plants take one
        // zone each and the last zone has none.
        val seededZones = listOf("南阳台 (1)", "客厅窗台 (1)", "书房桌面 (1)", "露台 (0)")
        // The first zone is checked, so the patrol list holds its single plant.
        idleUntil("seeded round") { zones.texts() == seededZones && patrol.childCount == 1 }
        assertTrue(activity.findViewById<TextView>(R.id.tv_morning_solar).text.contains(SolarTermTips.currentTerm().name))
        assertTrue((zones.getChildAt(0) as Chip).isChecked)
        assertEquals(listOf("花多多1号均衡肥 (1:1000)", "磷酸二氢钾促花液 (1:1500)"), formulas.texts())

        val row = patrol.getChildAt(0)
        assertEquals("茉莉·重瓣", row.findViewById<TextView>(R.id.tv_patrol_plant_name).text)
        val meta = row.findViewById<TextView>(R.id.tv_patrol_meta)
        // The seed data gives 4 days since the last care against a 2-day interval.
        assertEquals("距上次养护 4 天 · 建议每 2 天", meta.text)
        val actions = row.findViewById<ChipGroup>(R.id.chip_patrol_actions)
        assertEquals(listOf("清水浇透", "配方灌根", "叶面喷雾", "跳过"), actions.texts())
        // The first action, plain water, is preselected.
        assertTrue((actions.getChildAt(0) as Chip).isChecked)
        actions.getChildAt(1).performClick()
        // The second formula is chosen, and the later log note names it.
        formulas.getChildAt(1).performClick()
        idleUntil("formula chosen") {
            (patrol.getChildAt(0).findViewById<ChipGroup>(R.id.chip_patrol_actions).getChildAt(1) as Chip).isChecked
        }

        activity.findViewById<View>(R.id.btn_submit_batch).performClick()
        // Moves the main looper clock 300 ms forward so any work the submit posted with a delay up
        // to that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val report = activity.findViewById<TextView>(R.id.tv_batch_report)
        idleUntil("batch report") {
            // Counts read 1 pot, 0 water, 1 formula, 0 spray, and the plant's meta must then show
            // 0 days since care.
            report.text.contains("巡园「南阳台」完成 1 盆（清水 0 / 配方灌根 1 / 喷雾 0）") &&
                ShadowToast.getTextOfLatestToast() == "晨浇批次已结算并写入养护记录" &&
                patrol.getChildAt(0).findViewById<TextView>(R.id.tv_patrol_meta).text.startsWith("距上次养护 0 天")
        }
        assertEquals(View.VISIBLE, report.visibility)
        val repo = LocalDataRepository(activity)
        val jasmine = runBlocking { repo.allPlants() }.single { it.name == "茉莉·重瓣" }
        val log = runBlocking { repo.careLogs(jasmine.id).first() }.single()
        assertEquals("fertilize", log.type)
        assertEquals("晨浇批次：按「磷酸二氢钾促花液」灌根", log.note)
        // The plant's lastCareAt is set to the log's time.
        assertEquals(log.createdAt, jasmine.lastCareAt)

        // Child 3 is the zone with no plants.
        zones.getChildAt(3).performClick()
        activity.findViewById<View>(R.id.btn_submit_batch).performClick()
        // The toast is checked right after the click with no looper run, so the refusal happens at
        // once.
        assertEquals("该区域暂无盆栽，可去花盆页添加", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun diaryModeLoadsFeedsAndGalleryAndOpensDetails() {
        val diaryId = runBlocking {
            LocalDataRepository(RuntimeEnvironment.getApplication()).addDiary(DiaryEntity(title = "月季第一朵", content = "开了"))
        }
        val activity = launchMain()
        activity.findViewById<View>(R.id.btn_mode_diary).performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_feed)
        // Diary mode opens on the gallery, which lists the saved diary.
        idleUntil("gallery") { rv.title(0) == "月季第一朵" }
        rv.getChildAt(0).performClick()
        val diary = shadowOf(activity).nextStartedActivity
        assertEquals(DiaryDetailActivity::class.java.name, diary.component?.className)
        // The default of -1 makes a missing diary_id extra fail.
        assertEquals(diaryId, diary.getLongExtra("diary_id", -1))

        val subTabs = activity.findViewById<ViewGroup>(R.id.sub_tab_row)
        subTabs.getChildAt(0).performClick()
        idleUntil("square feed") { rv.title(0) == "牡丹：花中之王的来历与习性" }
        assertEquals(5, rv.adapter?.itemCount)
        subTabs.getChildAt(1).performClick()
        idleUntil("circle feed") { rv.title(0) == "月季盆栽入门：光照、浇水与花后修剪" }
        assertEquals(22, rv.adapter?.itemCount)
        rv.getChildAt(0).performClick()
        val article = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, article.component?.className)
        // The first article in the second feed has id 1.
        assertEquals(1, article.getIntExtra("article_id", -1))

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // Reflection reads the private listener so onRefresh can be called directly in place of a
        // swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // The refresh must set a new adapter, which is checked by identity.
        val before = rv.adapter
        swipe.isRefreshing = true
        listener.onRefresh()
        // Waits until the spinner stops, the adapter is replaced and the same first article shows
        // again.
        idleUntil("refreshed") { !swipe.isRefreshing && rv.adapter !== before && rv.title(0) == "月季盆栽入门：光照、浇水与花后修剪" }
    }

    @Test
    fun aLateArticleAnswerLeavesTheGalleryShown() {
        runBlocking { LocalDataRepository(RuntimeEnvironment.getApplication()).addDiary(DiaryEntity(title = "月季第一朵", content = "开了")) }
        HoldingProxy { it.startsWith("baodian/articles?module=wiki") }.use { proxy ->
            val activity = launchMain()
            activity.findViewById<View>(R.id.btn_mode_diary).performClick()
            val rv = activity.findViewById<RecyclerView>(R.id.rv_feed)
            idleUntil("gallery") { rv.title(0) == "月季第一朵" }
            val subTabs = activity.findViewById<ViewGroup>(R.id.sub_tab_row)
            // Tab 0 starts the held request, and child 2 is clicked before it is answered, which
            // the final assertion shows is the gallery.
            subTabs.getChildAt(0).performClick()
            subTabs.getChildAt(2).performClick()
            // Lets the held answer through and runs the looper long enough for the app to handle
            // it.
            proxy.release()
            // The late feed answer must not replace the gallery that is now shown.
            assertEquals("月季第一朵", rv.title(0))
        }
    }
}
