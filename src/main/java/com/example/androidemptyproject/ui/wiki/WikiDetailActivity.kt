/*
 * Shows one plant wiki entry, chosen by the id in the start intent, as a single block of text,
 * with a star icon that toggles its bookmark in WikiBookmarkStore. onCreate reads the id, wires
 * the buttons, then looks up the entry and closes the activity if none is found. refreshStar reads
 * the store again each time, so the icon follows the stored state rather than a local flag.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.PlantWikiEntry
import com.example.androidemptyproject.data.PlantWikiRepository
import com.example.androidemptyproject.util.WikiBookmarkStore

/** 养花百科详情 */
class WikiDetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID = "wiki_id"
        fun start(context: Context, id: String) {
            context.startActivity(Intent(context, WikiDetailActivity::class.java).putExtra(EXTRA_ID, id))
        }
    }

    private lateinit var repo: PlantWikiRepository
    private var wikiId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wiki_detail)
        repo = PlantWikiRepository(this)
        // A missing extra becomes an empty id, which still goes through the lookup below.
        wikiId = intent.getStringExtra(EXTRA_ID).orEmpty()

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        val btnFav = findViewById<ImageView>(R.id.btn_wiki_bookmark)
        btnFav.setOnClickListener {
            // toggle returns the new state: true means the entry is now bookmarked, which picks
            // the "added" toast.
            val now = WikiBookmarkStore.toggle(wikiId)
            refreshStar(btnFav)
            Toast.makeText(this, if (now) R.string.bookmark_added else R.string.bookmark_removed, Toast.LENGTH_SHORT).show()
        }

        // Without a matching entry the activity closes before the name, body and star are filled.
        val entry = repo.byId(wikiId)
        if (entry == null) {
            finish()
            return
        }
        findViewById<TextView>(R.id.tv_wiki_name).text = entry.name
        findViewById<TextView>(R.id.tv_wiki_body).text = buildBody(entry)
        refreshStar(btnFav)
    }

    private fun refreshStar(btn: ImageView) {
        val on = WikiBookmarkStore.isBookmarked(wikiId)
        btn.setImageResource(if (on) R.drawable.ic_bookmark_star_on else R.drawable.ic_bookmark_star_off)
    }

    /**
     * Layout is the intro, a blank line, then one labelled line per care field. Light joins its
     * level and tip with " · ". A pet warning follows after another blank line only when petToxic
     * is set.
     */
    private fun buildBody(e: PlantWikiEntry): String = buildString {
        appendLine(e.intro)
        appendLine()
        appendLine("光照：${e.light} · ${e.lightTip}")
        appendLine("浇水：${e.water}")
        appendLine("施肥：${e.fertilize}")
        appendLine("土壤：${e.soil}")
        appendLine("温度：${e.temp}")
        appendLine("修剪：${e.prune}")
        appendLine("繁殖：${e.propagate}")
        appendLine("病虫害：${e.pests}")
        // append, not appendLine, so the warning ends the text without a trailing newline.
        if (e.petToxic) appendLine().append("⚠ 对宠物可能有毒，请留意。")
    }
}
