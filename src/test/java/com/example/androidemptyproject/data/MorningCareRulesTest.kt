/*
 * Tests the morning round rules of MockMorningCareApi against the local database. Seeding runs
 * three times, two of those at once on IO threads, and must still leave one set of zones, two
 * formulas and three plants. A batch submit must count each non-skip action, write one care log
 * for each of those plants, and move lastCareAt only for plants it cared for.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.AppTestBase
import com.example.androidemptyproject.data.local.LocalDataRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MorningCareRulesTest : AppTestBase() {

    /**
     * Both fields are made again for each test instance, and AppTestBase drops the database after
     * each test, so every test starts seeding from empty.
     */
    private val api = MockMorningCareApi(RuntimeEnvironment.getApplication())
    private val repo = LocalDataRepository(RuntimeEnvironment.getApplication())

    @Test
    fun seedingASecondTimeAddsNothing() = runBlocking {
        // Two tabs opening together seed at the same time; a later start seeds again.
        listOf(async(Dispatchers.IO) { api.ensureSeeded() }, async(Dispatchers.IO) { api.ensureSeeded() }).awaitAll()
        api.ensureSeeded()
        assertEquals(MockMorningCareApi.DEFAULT_ZONES, api.observeZones().first().map { it.name })
        assertEquals(listOf("花多多1号均衡肥", "磷酸二氢钾促花液"), api.observeFormulas().first().map { it.name })
        assertEquals(3, repo.allPlants().size)
    }

    @Test
    fun batchCountsEveryActionButSkipLogsEachAndMovesLastCare() = runBlocking {
        api.ensureSeeded()
        val plants = repo.allPlants().associateBy { it.name }
        val jasmine = plants.getValue("茉莉·重瓣")
        val lily = plants.getValue("白掌·一帆风顺")
        val fern = plants.getValue("文竹·书案小品")
        // 999 matches no seeded plant, yet its water action is still counted and logged.
        val gone = 999L
        val actions = mapOf(jasmine.id to "formula", lily.id to "spray", fern.id to "skip", gone to "water")

        val batch = api.submitMorningBatch("南阳台", actions, "花多多1号均衡肥")

        // Formula, spray and the water for id 999 make 3 pots, one of each kind; skip is left out
        // of both the count and the logs.
        assertEquals("巡园「南阳台」完成 3 盆（清水 1 / 配方灌根 1 / 喷雾 1）", batch.summary)
        assertEquals(3, batch.plantCount)
        suspend fun logs(id: Long) = repo.careLogs(id).first().map { it.type to it.note }
        // A formula action is stored as a fertilize log whose note names the chosen formula.
        assertEquals(listOf("fertilize" to "晨浇批次：按「花多多1号均衡肥」灌根"), logs(jasmine.id))
        assertEquals(listOf("status" to "晨浇批次：叶面喷雾增湿"), logs(lily.id))
        assertEquals(emptyList<Pair<String, String?>>(), logs(fern.id))
        assertEquals(listOf("water" to "晨浇批次：清水浇透"), logs(gone))
        val after = repo.allPlants().associateBy { it.id }
        assertEquals(batch.createdAt, after.getValue(jasmine.id).lastCareAt)
        assertEquals(batch.createdAt, after.getValue(lily.id).lastCareAt)
        // The skipped plant keeps its old lastCareAt.
        assertEquals(fern.lastCareAt, after.getValue(fern.id).lastCareAt)
        assertEquals(listOf(batch.summary), api.observeBatchLogs().first().map { it.summary })
    }
}
