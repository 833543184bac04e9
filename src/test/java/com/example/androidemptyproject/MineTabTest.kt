/*
 * Tests the mine tab of MainActivity. It covers the header stats, avatar, nickname and level, the
 * strip of the newest five plants, the bookmark summary, and the quick entries that start
 * activities or switch tabs. It also covers the daily check-in sheet and a cover image that must
 * not outlive its row. Data is written to LocalDataRepository, WikiBookmarkStore and the
 * preferences before the activity launches, and idleUntil waits for the asynchronous loads.
 * openMine is called again whenever an entry has switched away from the tab.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.plant.AddPlantActivity
import com.example.androidemptyproject.ui.plant.PlantDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiListActivity
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.UserPrefs
import com.example.androidemptyproject.util.WikiBookmarkStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MineTabTest : AppTestBase() {

    private fun openMine(main: MainActivity) = main.showTab(R.id.tab_mine, "tag_mine")

    /**
     * Reads the value label inside one stat tile.
     */
    private fun View.stat(id: Int) = findViewById<View>(id).text(R.id.tv_stat_value)
    /**
     * The class name of the next started activity, or null when none was started.
     */
    private fun started(main: Activity) = shadowOf(main).nextStartedActivity.component?.className

    @Test
    fun headerStatsFirstFivePlantsEntriesAndBookmarks() {
        val repo = LocalDataRepository(RuntimeEnvironment.getApplication())
        // Six plants with createdAt 1000 to 6000, so newest-first order runs from 绿植6 down to 绿植1.
        val ids = runBlocking { (1..6).map { repo.addPlant(PlantEntity(name = "绿植$it", createdAt = it * 1000L)) } }
        runBlocking { repo.addCareLog(CareLogEntity(plantId = ids[0], type = "water")) }
        WikiBookmarkStore.toggle("monstera")
        FeaturePrefs.setPrivacyAgreed()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val v = openMine(main)
        // Six plants, one care log and no check-in streak yet.
        idleUntil("the stats") {
            listOf(v.stat(R.id.stat_plants), v.stat(R.id.stat_care), v.stat(R.id.stat_streak)) == listOf("6", "1", "0")
        }
        assertEquals("未登录，点此登录" to "Lv.-", v.text(R.id.tv_nickname) to v.text(R.id.tv_level))
        assertEquals(R.mipmap.ic_launcher, shadowOf(v.findViewById<ImageView>(R.id.iv_avatar).drawable).createdFromResId)
        val rv = v.findViewById<RecyclerView>(R.id.rv_mine_plants)
        idleUntil("the plant cards") { rv.childCount == 5 }
        // Only five cards show, newest first. 绿植1 is left out, and the last card, 绿植2, belongs to
        // ids[1].
        assertEquals((6 downTo 2).map { "绿植$it" }, (0 until 5).map { rv.getChildAt(it).text(R.id.tv_name) })
        rv.getChildAt(4).performClick()
        assertEquals(ids[1], shadowOf(main).nextStartedActivity.getLongExtra("plant_id", 0))
        // The counts come from the one wiki bookmark and the absence of article bookmarks.
        assertEquals("百科收藏 1 篇 · 文章收藏 0 篇", v.text(R.id.tv_messages_sub))

        // The login screen's result brings the user into the header: masked phone without a nickname.
        v.findViewById<View>(R.id.tv_nickname).performClick()
        val login = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // The login is saved before the result arrives. With an empty nickname, the header falls
        // back to the phone number with its middle four digits masked.
        UserPrefs.saveLogin("token-1", "13812345678", "", null)
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, Intent().putExtra("extra_login_success", true))
        // 6 plants x 5 + 1 care log = 31 points: level 2.
        assertEquals("138****5678" to "Lv.2", v.text(R.id.tv_nickname) to v.text(R.id.tv_level))
        UserPrefs.saveLogin("token-1", "13812345678", "小林", null)
        // A pause and resume reloads the header, which picks up the nickname saved after the first
        // refresh.
        controller.pause().resume()
        assertEquals("小林", v.text(R.id.tv_nickname))

        v.findViewById<View>(R.id.quick_add).performClick()
        assertEquals(AddPlantActivity::class.java.name, started(main))
        v.findViewById<View>(R.id.quick_wiki).performClick()
        assertEquals(WikiListActivity::class.java.name, started(main))
        // Each pair is an entry and the bottom tab it must select. The mine tab is reopened first,
        // because the previous click left it.
        for ((entry, tab) in listOf(R.id.quick_plants to R.id.tab_discover, R.id.quick_baodian to R.id.tab_category, R.id.row_messages to R.id.tab_hub)) {
            openMine(main).findViewById<View>(entry).performClick()
            assertTrue(main.findViewById<View>(tab).isSelected)
        }
    }

    @Test
    fun dailyCheckInGrowsTheStreakOnceADay() {
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time)
        // A check-in yesterday with a streak of 3 is written straight into the preferences. The
        // write includes the set of checked days that the sheet marks.
        RuntimeEnvironment.getApplication().getSharedPreferences("feature_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_check_in_day", yesterday).putInt("check_in_streak", 3)
            .putStringSet("check_in_days", setOf(yesterday)).commit()
        val v = openMine(launchMain())
        assertEquals("已连续打卡 3 天", v.text(R.id.tv_checkin_streak))

        v.findViewById<View>(R.id.btn_checkin).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val days = sheet.findViewById<LinearLayout>(R.id.checkin_days_row)
        fun checked() = (0 until days.childCount).map { days.getChildAt(it).findViewById<View>(R.id.iv_checked).visibility == View.VISIBLE }
        val today = Calendar.getInstance()
        // The seven-day row ends with today at index 6, shown as month/day.
        assertEquals("${today.get(Calendar.MONTH) + 1}/${today.get(Calendar.DAY_OF_MONTH)}", days.getChildAt(6).text(R.id.tv_date))
        // Only yesterday, index 5, is marked before checking in.
        assertEquals(List(5) { false } + true + false, checked())
        val button = sheet.findViewById<TextView>(R.id.btn_dialog_checkin)
        assertEquals("立即打卡", button.text.toString())

        button.performClick()
        // Yesterday plus today extends the streak from 3 to 4.
        assertEquals("打卡成功，已连续 4 天", ShadowToast.getTextOfLatestToast())
        assertEquals(List(5) { false } + true + true, checked())
        assertEquals("今日已打卡", button.text.toString())
        assertFalse(button.isEnabled || v.findViewById<View>(R.id.btn_checkin).isEnabled)
        assertEquals("已连续打卡 4 天" to "4", v.text(R.id.tv_checkin_streak) to v.stat(R.id.stat_streak))
        // A second click on the now disabled button shows no new toast and leaves the streak at 4.
        button.performClick()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(4, FeaturePrefs.getCheckInStreak())
    }

    @Test
    fun plantsLoadedAfterTheHeaderSetTheLevelAndTheirOwnRows() {
        val app = RuntimeEnvironment.getApplication()
        // A small real file gives the cover URI bytes to read.
        val photo = File(app.filesDir, "cover.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val repo = LocalDataRepository(app)
        runBlocking {
            (1..3).forEach { repo.addPlant(PlantEntity(name = "绿植$it", createdAt = it * 1000L)) }
            repo.addPlant(PlantEntity(name = "月季", createdAt = 4000L, coverUri = Uri.fromFile(photo).toString()))
        }
        UserPrefs.saveLogin("token-1", "13812345678", "小林", null)
        val v = openMine(launchMain())
        val rv = v.findViewById<RecyclerView>(R.id.rv_mine_plants)
        fun avatar() = rv.getChildAt(0).findViewById<ImageView>(R.id.iv_avatar)
        // The newest plant, 月季 with createdAt 4000, is on top, and its cover has loaded.
        idleUntil("the cover") { rv.childCount == 4 && avatar().drawable != null }
        // 4 plants x 5 = 20 points: level 2.
        assertEquals("Lv.2", v.text(R.id.tv_level))

        // 绿萝 with createdAt 5000 is newer than 月季, so it takes the top row, and the list picks it
        // up without a relaunch.
        runBlocking { repo.addPlant(PlantEntity(name = "绿萝", createdAt = 5000L)) }
        idleUntil("the new plant on top") { rv.childCount == 5 && rv.getChildAt(0).text(R.id.tv_name) == "绿萝" }
        // The top row now shows a plant with no cover, so the earlier cover must not remain in its
        // image.
        assertNull(avatar().drawable)
    }
}
