/*
 * Calls FlowerBaodianRepository directly against the test server. It checks each endpoint's
 * decoded content, the server's own error messages, and the network failure when no server is
 * reachable.
 */
package com.example.androidemptyproject

import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.base.NetworkResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlowerBaodianRepositoryTest : AppTestBase() {

    /**
     * Unwraps a Success. A Failure makes the cast throw, so the test fails with a
     * ClassCastException rather than an assertion message.
     */
    private fun <T> data(r: NetworkResult<T>): T = (r as NetworkResult.Success).data

    @Test
    fun eachCallGivesTheServersContent() = runBlocking {
        val repo = FlowerBaodianRepository()
        assertEquals(listOf("wiki", "care", "flower_calendar", "veg_calendar"), data(repo.modules()).map { it.code })
        assertEquals(listOf(201, 202, 203, 204, 205), data(repo.categories("wiki")).map { it.id })
        assertEquals(listOf(1, 2, 3), data(repo.articles("care", size = 3)).items.map { it.id })
        // Category 101 holds two articles: size 1 returns only the first, and the default size
        // returns both.
        assertEquals(listOf(1), data(repo.articles(categoryId = 101, size = 1)).items.map { it.id })
        assertEquals(listOf(1, 2), data(repo.articles(categoryId = 101)).items.map { it.id })
        val article = data(repo.article(4))
        assertEquals("茉莉花开得多的秘诀：勤晒、薄肥、花后剪" to "茉莉花", article.title to article.categoryName)
        assertTrue(!article.contentHtml.isNullOrBlank())
        val rows = data(repo.calendar("veg_calendar", "华东"))
        assertEquals((1..12).toList(), rows.map { it.month })
        // March in the vegetable calendar for 华东 has sowing and planting entries, with null for
        // the other three tasks.
        assertEquals(listOf("生菜、小葱", "番茄", null, null, null), rows[2].let { listOf(it.sowing, it.planting, it.cutting, it.transplant, it.harvest) })
    }

    @Test
    fun unknownIdOrModuleFailsWithTheServersMessage() = runBlocking {
        val repo = FlowerBaodianRepository()
        // Failures carry the server's message text unchanged.
        assertEquals(NetworkResult.Failure("文章不存在或已下架"), repo.article(999))
        assertEquals(NetworkResult.Failure("栏目不存在：nope"), repo.categories("nope"))
    }

    @Test
    fun noServerGivesFailure() {
        pointAtNoServer()
        assertEquals(NetworkResult.Failure("网络连接失败，请检查网络后重试"), runBlocking { FlowerBaodianRepository().modules() })
    }
}
