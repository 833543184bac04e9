/*
 * Tests the plant wiki: the list screen with its search box, type spinner and bookmark stars, the
 * detail screen with its body, pet warning and bookmark toggle, and the repository's search
 * filters and the defaults it gives to missing JSON fields. The list and detail tests run on the
 * bundled wiki asset of eight entries. The last test builds a zip holding a one-entry asset and
 * gives the repository a context whose asset manager reads only that zip. Bookmarks live in
 * WikiBookmarkStore, so each toggle test sets a bookmark and then clears it again.
 */
package com.example.androidemptyproject

import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.ui.wiki.WikiDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiListActivity
import com.example.androidemptyproject.util.WikiBookmarkStore
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WikiTest : AppTestBase() {

    /**
     * Forces a measure and a 1080 by 4000 layout so the list attaches rows for its current data at
     * once; the tall height lets all eight rows attach.
     */
    private fun RecyclerView.names(): List<String> {
        measure(0, 0); layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }
    }

    @Test
    fun wikiListSearchesFiltersStarsAndOpens() {
        val a = Robolectric.buildActivity(WikiListActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rv_wiki)
        // With no query or filter, all eight bundled entries show.
        assertEquals(8, rv.names().size)

        val et = a.findViewById<EditText>(R.id.et_wiki_search)
        // Search by alias runs through the search button.
        et.setText("月月红") // an alias of 月季
        a.findViewById<TextView>(R.id.btn_wiki_search).performClick()
        assertEquals(listOf("月季"), rv.names())
        et.setText("绿萝")
        // Action code 0 takes the keyboard submit path instead of the button.
        et.onEditorAction(0)
        assertEquals(listOf("绿萝"), rv.names())

        et.setText("")
        val sp = a.findViewById<Spinner>(R.id.sp_wiki_type)
        // The spinner entry is picked by its label, not a fixed index, and first fails the test if
        // the label is missing.
        sp.setSelection((0 until sp.count).first { sp.getItemAtPosition(it) == "观花植物" })
        // The spinner's selection callback is posted, so the looper must run before the list is
        // read.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("月季", "茉莉", "蝴蝶兰"), rv.names())

        // After the type filter, row 0 is the entry whose id is rose.
        val star = rv.getChildAt(0).findViewById<TextView>(R.id.btn_star)
        star.performClick()
        assertTrue(WikiBookmarkStore.isBookmarked("rose"))
        // The star is looked up again after the click because the row may have been rebound.
        assertEquals("取消收藏", rv.getChildAt(0).findViewById<TextView>(R.id.btn_star).text.toString())
        rv.getChildAt(0).findViewById<TextView>(R.id.btn_star).performClick()
        assertFalse(WikiBookmarkStore.isBookmarked("rose"))

        rv.getChildAt(1).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(WikiDetailActivity::class.java.name, next.component?.className)
        // Row 1 of the filtered list opens the detail with its wiki id string.
        assertEquals("jasmine", next.getStringExtra("wiki_id"))
    }

    /**
     * Builds the detail screen for a wiki id passed in the wiki_id extra.
     */
    private fun detail(id: String) = Robolectric.buildActivity(
        WikiDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WikiDetailActivity::class.java).putExtra("wiki_id", id),
    ).setup().get()

    @Test
    fun wikiDetailShowsBodyWarningAndBookmark() {
        val a = detail("pothos")
        assertEquals("绿萝", a.findViewById<TextView>(R.id.tv_wiki_name).text.toString())
        val body = a.findViewById<TextView>(R.id.tv_wiki_body).text.toString()
        val lines = body.lines()
        assertEquals("", lines[1])
        assertEquals(listOf("光照", "浇水", "施肥", "土壤", "温度", "修剪", "繁殖", "病虫害"),
            lines.subList(2, 10).map { it.substringBefore('：') })
        // Only a pet-toxic entry gets the warning, added after a blank line; rose has none.
        assertTrue(body.endsWith("\n\n⚠ 对宠物可能有毒，请留意。"))
        assertFalse(detail("rose").findViewById<TextView>(R.id.tv_wiki_body).text.contains("⚠"))

        val star = a.findViewById<ImageView>(R.id.btn_wiki_bookmark)
        star.performClick()
        assertTrue(WikiBookmarkStore.isBookmarked("pothos"))
        // createdFromResId shows which drawable resource the star image was loaded from.
        assertEquals(R.drawable.ic_bookmark_star_on, shadowOf(star.drawable).createdFromResId)
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())
        star.performClick()
        assertFalse(WikiBookmarkStore.isBookmarked("pothos"))
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast())

        // An unknown id makes the detail screen finish itself during setup.
        assertTrue(detail("no_such_plant").isFinishing)
    }

    @Test
    fun searchTrimsQueryAndCombinesFilters() {
        val repo = PlantWikiRepository(RuntimeEnvironment.getApplication())
        // Spaces around the query are trimmed and the alias still matches.
        assertEquals(listOf("basil"), repo.search("  九层塔 ").map { it.id })
        // Query and type filter must both match, so a foliage plant under the flowering type gives
        // nothing.
        assertEquals(emptyList<String>(), repo.search("绿萝", typeFilter = "观花植物").map { it.id })
        // An empty query with type and difficulty filters returns the two matching entries in
        // asset order.
        assertEquals(listOf("rose", "jasmine"), repo.search("", "观花植物", "中等").map { it.id })
        // A blank query and blank filters act as no filter, giving all eight entries.
        assertEquals(8, repo.search(" ", typeFilter = "", difficultyFilter = " ").size)
    }

    @Test
    fun entriesWithoutOptionalFieldsGetTheirDefaults() {
        val app = RuntimeEnvironment.getApplication()
        // A plain zip with an assets/ entry stands in for an APK that an AssetManager can read.
        val apk = File(app.cacheDir, "wiki-assets.zip")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/plant_wiki.json"))
            // The entry has only id and name, so every optional field must fall back to its
            // default.
            it.write("""[{"id": "ivy", "name": "常春藤"}]""".toByteArray())
        }
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        // Overriding getAssets makes the repository load the one-entry file instead of the bundled
        // asset.
        val repo = PlantWikiRepository(object : ContextWrapper(app) {
            override fun getAssets() = assets
        })
        // The missing optional fields must not break a search that matches nothing.
        assertEquals(emptyList<String>(), repo.search("吊兰").map { it.id })
        // A missing alias becomes an empty string, not null.
        assertEquals("", repo.byId("ivy")!!.alias)
    }
}
