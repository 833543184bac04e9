/*
 * Checks rules kept by local storage and preferences. Deleting a plant removes only its own care
 * logs, and a care log moves its plant's last-care time. Daily check-in counts once per day and
 * resets after a gap. Custom tags skip blank, preset and repeated names. Each test builds its own
 * LocalDataRepository over the Robolectric application.
 */
package com.example.androidemptyproject

import android.content.Context
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.PlantTagPrefs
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalRulesTest : AppTestBase() {

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun deletingAPlantRemovesItsLogsOnly() = runBlocking<Unit> {
        val repo = LocalDataRepository(app)
        val gone = repo.addPlant(PlantEntity(name = "薄荷"))
        val kept = repo.addPlant(PlantEntity(name = "迷迭香"))
        // Two logs go to the deleted plant and one to the kept plant, so the remaining list shows
        // whether deletion reached beyond the plant's own logs.
        listOf(gone, gone, kept).forEach { repo.addCareLog(CareLogEntity(plantId = it, type = "water")) }
        repo.deletePlant(gone)
        assertNull(repo.getPlant(gone))
        assertEquals(listOf(kept), repo.careLogsBetween(0, Long.MAX_VALUE).map { it.plantId })
    }

    @Test
    fun aCareLogMovesItsPlantsLastCare() = runBlocking<Unit> {
        val repo = LocalDataRepository(app)
        val id = repo.addPlant(PlantEntity(name = "薄荷"))
        // lastCareAt takes the log's createdAt, here 5000.
        repo.addCareLog(CareLogEntity(plantId = id, type = "prune", createdAt = 5_000L))
        assertEquals(5_000L, repo.getPlant(id)!!.lastCareAt)
        // A log for a plant that is gone is still kept, and no plant changes.
        repo.addCareLog(CareLogEntity(plantId = id + 1, type = "water", createdAt = 9_000L))
        assertEquals(5_000L, repo.getPlant(id)!!.lastCareAt)
        assertEquals(2, repo.careLogsBetween(0, Long.MAX_VALUE).size)
    }

    @Test
    fun checkInCountsOncePerDayAndBreaksAfterAMissedDay() {
        assertEquals(1, FeaturePrefs.performCheckIn())
        // A second check-in on the same day still returns 1, not 2.
        assertEquals(1, FeaturePrefs.performCheckIn())
        fun lastCheckIn(daysAgo: Int) {
            val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.time
            // Writes the preference keys directly, with the day in US-locale yyyy-MM-dd form.
            // commit writes synchronously, so the next FeaturePrefs read sees it.
            app.getSharedPreferences("feature_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_check_in_day", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day))
                .putInt("check_in_streak", 5).commit()
        }
        // A check-in yesterday keeps the streak of 5, with today not yet checked in. A check-in
        // two days ago drops the streak to 0, and checking in then restarts at 1.
        lastCheckIn(1)
        assertEquals(5, FeaturePrefs.getCheckInStreak())
        assertFalse(FeaturePrefs.isCheckedInToday())
        lastCheckIn(2)
        assertEquals(0, FeaturePrefs.getCheckInStreak())
        assertEquals(1, FeaturePrefs.performCheckIn())
        assertTrue(FeaturePrefs.isCheckedInToday())
    }

    @Test
    fun customTagsIgnoreBlankPresetAndRepeatedNames() {
        // The blank entry, the preset 观叶 and the padded repeat of 水培 are all dropped, leaving two
        // custom tags in insertion order.
        listOf("水培", " ", "观叶", " 水培 ", "阳台角").forEach(PlantTagPrefs::addCustomTag)
        assertEquals(listOf("水培", "阳台角"), PlantTagPrefs.getCustomTags())
        // Selectable tags list the presets first, then the custom ones.
        assertEquals(listOf("花香", "水培", "阳台角"), PlantTagPrefs.allSelectableTags().takeLast(3))
    }
}
