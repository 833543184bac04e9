/*
 * Robolectric tests for ArticleDetailActivity: one opens article 1 and checks its title, stats,
 * themed HTML body and bookmark star; the other checks that an unknown id and a missing id both
 * close the screen.
 */
package com.example.androidemptyproject

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.util.ArticleBookmarkStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArticleDetailTest : AppTestBase() {

    /**
     * Passes the id under the article_id extra and runs the full create, start and resume setup.
     */
    private fun open(id: Int) = Robolectric.buildActivity(
        ArticleDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity::class.java).putExtra("article_id", id),
    ).setup().get()

    @Test
    fun showsArticleAndTogglesBookmark() {
        val a = open(1)
        val web = a.findViewById<WebView>(R.id.web_content)
        // The body arrives asynchronously, so the test waits until the WebView has received
        // loadDataWithBaseURL before reading anything.
        idleUntil("article body") { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertEquals("月季盆栽入门：光照、浇水与花后修剪", a.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("👁 12860  ♥ 935", a.findViewById<TextView>(R.id.tv_stats).text.toString())
        assertEquals(View.GONE, a.findViewById<ImageView>(R.id.iv_cover).visibility) // the stand-in has no covers
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // These checks match the page built by HtmlThemeHelper.wrapArticleHtml: the doctype at the
        // start, the closing tags it appends, and a six-digit lowercase hex background.
        assertTrue(html.startsWith("<!DOCTYPE html>") && html.endsWith("</body>\n</html>"))
        assertTrue(html.contains("<p>月季被叫作“月月红”"))
        assertTrue(Regex("background: #[0-9a-f]{6};").containsMatchIn(html))

        val star = a.findViewById<ImageView>(R.id.btn_bookmark)
        // Each tap flips the stored bookmark, swaps the star drawable and toasts the new state;
        // two taps return to unbookmarked.
        star.performClick()
        assertTrue(ArticleBookmarkStore.isBookmarked(1))
        assertEquals(R.drawable.ic_bookmark_star_on, shadowOf(star.drawable).createdFromResId)
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())
        star.performClick()
        assertFalse(ArticleBookmarkStore.isBookmarked(1))
        assertEquals(R.drawable.ic_bookmark_star_off, shadowOf(star.drawable).createdFromResId)
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingArticleToastsAndCloses() {
        // No article has id 9999, so the load fails, a toast is shown and the activity finishes.
        val a = open(9999)
        idleUntil("failure") { a.isFinishing }
        assertEquals("文章不存在或已下架", ShadowToast.getTextOfLatestToast())
        // No id at all closes at once, and resuming doesn't touch the unset bookmark button.
        val noId = Robolectric.buildActivity(ArticleDetailActivity::class.java).setup().get()
        assertTrue(noId.isFinishing)
    }
}
