/*
 * Opens BaodianPlantListActivity through its own start method and exercises the list for one care
 * type: the count hint, search filtering and the empty state, the toast for a plant without an
 * article, opening another plant's article, and bookmarking from a row.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.baodian.BaodianPlantListActivity
import com.example.androidemptyproject.util.ArticleBookmarkStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaodianPlantListTest : AppTestBase() {

    @Test
    fun careTypePlantsSearchOpenAndBookmark() {
        // A bare Activity serves as the launcher; the intent that start records is replayed to
        // build the list, so start's extras are covered too.
        val host = Robolectric.buildActivity(Activity::class.java).create().get()
        BaodianPlantListActivity.start(host, "foliage", "观叶植物")
        val list = Robolectric.buildActivity(BaodianPlantListActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
        val plants = list.findViewById<RecyclerView>(R.id.rv_plants)
        val hint = list.findViewById<TextView>(R.id.tv_count_hint)
        // Rows load asynchronously; the foliage care type is expected to yield four plants.
        idleUntil("plants") { plants.adapter!!.itemCount == 4 }
        assertEquals("观叶植物 · 共 4 种", hint.text.toString())

        val search = list.findViewById<EditText>(R.id.et_search)
        // The query is trimmed before matching, so " 龟 " still finds one plant, and the hint
        // updates right after the text changes, with no idling.
        search.setText(" 龟 ")
        assertEquals("观叶植物 · 共 1 种", hint.text.toString())
        search.setText("玫瑰")
        // isShown also requires every ancestor to be visible, so a query with no match must show
        // the empty panel and hide both the hint and the list.
        assertTrue(list.findViewById<View>(R.id.empty_panel).isShown)
        assertFalse(hint.isShown || plants.isShown)
        // Clearing the query restores all four rows; the wait gives RecyclerView time to lay out
        // the fourth row before its holder is looked up.
        search.setText("")
        idleUntil("rows") { plants.findViewHolderForAdapterPosition(3) != null }
        fun row(i: Int) = plants.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals("文竹", row(3).findViewById<TextView>(R.id.tv_name).text.toString())

        // Row 3 has no article and only shows a toast; row 0 opens ArticleDetailActivity with
        // article id 10.
        row(3).performClick()
        idleUntil("no-article toast") { ShadowToast.getTextOfLatestToast() == "这株植物还没有文章" }
        row(0).performClick()
        idleUntil("article opened") { shadowOf(list).peekNextStartedActivity() != null }
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(10, opened.getIntExtra("article_id", -1))

        // The row's own bookmark button stores that row's article id, 10, in ArticleBookmarkStore.
        row(0).findViewById<View>(R.id.btn_article_bookmark).performClick()
        idleUntil("bookmarked") { ShadowToast.getTextOfLatestToast() == "已收藏" }
        assertEquals(setOf(10), ArticleBookmarkStore.bookmarkedIds())
    }
}
