/*
 * Displays a single web page under a title bar whose back button closes the screen. Callers open
 * it through start, which puts the URL and title into intent extras under the same keys that
 * onCreate later reads back.
 */
package com.example.androidemptyproject.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R

/** 协议等网页：标题栏 + WebView，返回即关闭 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Back only finishes this activity; it never steps back through the WebView's own page
        // history.
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // A blank title falls back to the generic web page title.
        findViewById<TextView>(R.id.tv_title).text =
            intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { getString(R.string.webview_default_title) }

        val web = findViewById<WebView>(R.id.web_view)
        // Without a WebViewClient, link clicks would be handed to another app instead of loading
        // here.
        web.webViewClient = WebViewClient()
        // With no URL extra nothing is loaded, and the page stays empty under the title bar.
        intent.getStringExtra(EXTRA_URL)?.let { web.loadUrl(it) }
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title),
            )
        }
    }
}
