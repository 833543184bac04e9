/*
 * Drives the bookmark hub tab of MainActivity under Robolectric. It seeds the wiki and article
 * bookmark stores, then checks the hub's counters, rows, star buttons and navigation buttons. It
 * exercises the fertilizer formula calculator with its save and long-press delete, and it checks
 * the two stores' toggle and count rules directly. Each UI test opens a fresh MainActivity through
 * openHub. It waits with idleUntil because adapters fill only after the looper runs.
 */
package com.example.androidemptyproject

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.wiki.WikiListActivity
import com.example.androidemptyproject.util.ArticleBookmarkStore
import com.example.androidemptyproject.util.WikiBookmarkStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookmarkHubTest : AppTestBase() {

    /**
     * Returns the activity with the hub view, so a test can read the tab and also inspect the
     * activities it starts or the tabs it selects.
     */
    private fun openHub(): Pair<MainActivity, View> {
        val main = launchMain()
        return main to main.showTab(R.id.tab_hub, "tag_hub")
    }

    @Test
    fun bookmarksListCountRemoveAndLinks() {
        // Bookmarks are seeded before launch, so the hub's first load already sees one wiki entry
        // and one article.
        WikiBookmarkStore.toggle("pothos")
        ArticleBookmarkStore.toggle(1)
        val (main, hub) = openHub()
        val articles = hub.findViewById<RecyclerView>(R.id.rv_bookmarks)
        // The article adapter fills after a load, so the counters and rows are read only once it
        // reports the single seeded article.
        idleUntil("article rows") { articles.adapter!!.itemCount == 1 }
        assertEquals("百科 1", hub.text(R.id.tv_stat_wiki))
        assertEquals("文章 1", hub.text(R.id.tv_stat_article))
        val wikiRow = hub.findViewById<RecyclerView>(R.id.rv_wiki_bookmarks).row(0)
        assertEquals("绿萝", wikiRow.text(R.id.tv_title))
        val articleRow = articles.row(0)
        assertEquals("月季盆栽入门：光照、浇水与花后修剪", articleRow.text(R.id.tv_title))
        assertEquals("月季", articleRow.text(R.id.tv_meta))

        // Unstarring takes effect at once: the counter drops to zero, the article section hides
        // and the adapter empties, with no further wait.
        articleRow.findViewById<View>(R.id.btn_star).performClick()
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast())
        assertEquals("文章 0", hub.text(R.id.tv_stat_article))
        assertFalse(hub.findViewById<View>(R.id.tv_section_article).isShown)
        assertEquals(0, articles.adapter!!.itemCount)
        wikiRow.findViewById<View>(R.id.btn_star).performClick()
        // With both lists empty, the empty panel shows, and both stores are checked empty, not
        // just the views.
        assertTrue(hub.findViewById<View>(R.id.panel_bookmark_empty).isShown)
        assertTrue(WikiBookmarkStore.bookmarkedIds().isEmpty() && ArticleBookmarkStore.count() == 0)

        hub.findViewById<View>(R.id.btn_open_wiki_from_banner).performClick()
        assertEquals(WikiListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // This button switches MainActivity to the category tab with its wiki module selected. The
        // module row fills later, hence the wait.
        hub.findViewById<View>(R.id.btn_go_category).performClick()
        idleUntil("wiki module") {
            main.findViewById<LinearLayout>(R.id.module_row)?.findViewWithTag<View>("wiki")?.isSelected == true
        }
        assertTrue(main.findViewById<View>(R.id.tab_category).isSelected)
    }

    @Test
    fun formulaCalculatorSaveListDelete() {
        val (_, hub) = openHub()
        val list = hub.findViewById<RecyclerView>(R.id.rv_formulas)
        // Two formulas exist before any save, and the result line already shows a value for the
        // default inputs.
        idleUntil("seeded formulas") { (list.adapter?.itemCount ?: 0) == 2 }
        val result = hub.findViewById<TextView>(R.id.tv_calc_result)
        assertEquals("需肥量：1.50 g/ml（安全间隔 10 天）", result.text.toString())
        hub.findViewById<EditText>(R.id.et_pot_liters).setText("2")
        hub.findViewById<EditText>(R.id.et_ratio_denom).setText("500")
        // Editing a field recomputes at once. The expected 4.00 equals 2 L as 2000 ml divided by
        // the denominator of 500.
        assertEquals("需肥量：4.00 g/ml（安全间隔 10 天）", result.text.toString())

        hub.findViewById<View>(R.id.btn_save_formula).performClick()
        // Lets delayed work after the save run before polling for the third row and the save
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        idleUntil("saved formula") {
            list.adapter!!.itemCount == 3 && ShadowToast.getTextOfLatestToast() == "已保存配方「自定义水肥配方」"
        }
        // The saved row's position isn't fixed, so all three rows are searched and exactly one
        // must carry the new name and ratio.
        val saved = (0..2).map { list.row(it) }.single { it.text(android.R.id.text1) == "自定义水肥配方 · 1:500" }
        assertTrue(saved.text(android.R.id.text2).startsWith("2.0L 需肥 4.00 g/ml"))

        // A long press deletes the row, leaving the two seeded formulas.
        saved.performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
        idleUntil("deleted formula") { list.adapter!!.itemCount == 2 }
    }

    @Test
    fun storesToggleOnAndOffAndCount() {
        // toggle returns true when it adds an id and false when it removes one, so removing pothos
        // leaves only spider_plant with a count of 1.
        assertTrue(WikiBookmarkStore.toggle("pothos"))
        assertTrue(WikiBookmarkStore.toggle("spider_plant"))
        assertFalse(WikiBookmarkStore.toggle("pothos"))
        assertEquals(setOf("spider_plant") to 1, WikiBookmarkStore.bookmarkedIds() to WikiBookmarkStore.count())
        assertTrue(ArticleBookmarkStore.toggle(7))
        assertTrue(ArticleBookmarkStore.toggle(8))
        assertFalse(ArticleBookmarkStore.toggle(7))
        assertEquals(setOf(8) to 1, ArticleBookmarkStore.bookmarkedIds() to ArticleBookmarkStore.count())
        assertTrue(ArticleBookmarkStore.isBookmarked(8) && !ArticleBookmarkStore.isBookmarked(7))
    }
}
