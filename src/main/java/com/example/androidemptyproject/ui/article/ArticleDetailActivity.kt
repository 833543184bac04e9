/*
 * Shows one article by id. onCreate reads the id, wires the bookmark toggle, then loads the
 * article in lifecycleScope and fills the title, stats, optional cover and themed HTML body.
 * Bookmark state lives in ArticleBookmarkStore and is read again on resume, so the star icon
 * matches the store.
 */
package com.example.androidemptyproject.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.util.ArticleBookmarkStore
import com.example.androidemptyproject.util.HtmlThemeHelper
import com.example.androidemptyproject.util.SystemBars
import kotlinx.coroutines.launch

class ArticleDetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ARTICLE_ID = "article_id"

        /**
         * The id should be non-negative, since onCreate closes the screen on negative values.
         */
        fun start(context: Context, articleId: Int) {
            context.startActivity(
                Intent(context, ArticleDetailActivity::class.java)
                    .putExtra(EXTRA_ARTICLE_ID, articleId),
            )
        }
    }

    private val repo = FlowerBaodianRepository()

    /**
     * -1 marks a missing id, and onResume checks it.
     */
    private var articleId: Int = -1

    private lateinit var btnBookmark: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_article_detail)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), top = true, stable = true)
        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, -1)
        // A missing extra yields the -1 default, so the screen closes before btnBookmark is
        // assigned.
        if (articleId < 0) {
            finish()
            return
        }

        btnBookmark = findViewById(R.id.btn_bookmark)
        btnBookmark.setOnClickListener {
            // toggle returns the new state; true means saved, which picks the toast text.
            val saved = ArticleBookmarkStore.toggle(articleId)
            refreshBookmarkIcon()
            Toast.makeText(
                this,
                if (saved) R.string.bookmark_added else R.string.bookmark_removed,
                Toast.LENGTH_SHORT,
            ).show()
        }
        refreshBookmarkIcon()

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvStats = findViewById<TextView>(R.id.tv_stats)
        val ivCover = findViewById<ImageView>(R.id.iv_cover)
        val web = findViewById<WebView>(R.id.web_content)
        val progress = findViewById<ProgressBar>(R.id.progress)

        // JavaScript stays off for server HTML; a plain WebViewClient keeps link navigation inside
        // this WebView.
        web.settings.javaScriptEnabled = false
        web.webViewClient = WebViewClient()

        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // On failure the message is shown and the screen closes.
            when (val r = repo.article(articleId)) {
                is NetworkResult.Success -> {
                    val a = r.data
                    tvTitle.text = a.title
                    tvStats.text = "👁 ${a.viewCount}  ♥ ${a.likeCount}"
                    val cover = a.coverUrl
                    if (!cover.isNullOrBlank()) {
                        ivCover.visibility = View.VISIBLE
                        ivCover.load(cover)
                    } else {
                        ivCover.visibility = View.GONE
                    }
                    // A null body becomes an empty string before wrapping, so the WebView still
                    // gets a page.
                    val html = HtmlThemeHelper.wrapArticleHtml(this@ArticleDetailActivity, a.contentHtml.orEmpty())
                    // With a null base URL, relative links in the body have no host to resolve
                    // against.
                    web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                }
                is NetworkResult.Failure -> {
                    Toast.makeText(this@ArticleDetailActivity, r.message, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            progress.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Both checks keep this from reading btnBookmark before it is assigned.
        if (articleId >= 0 && ::btnBookmark.isInitialized) {
            refreshBookmarkIcon()
        }
    }

    private fun refreshBookmarkIcon() {
        val fav = ArticleBookmarkStore.isBookmarked(articleId)
        btnBookmark.setImageResource(
            if (fav) R.drawable.ic_bookmark_star_on else R.drawable.ic_bookmark_star_off,
        )
    }
}
