/*
 * Wraps an article body in a complete HTML page whose CSS takes background, text and link colours
 * from the app's colour resources and scales images to the screen width. wrapArticleHtml resolves
 * each colour through colorHex and splices the hex strings into the style block.
 */
package com.example.androidemptyproject.util

import android.content.Context
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R
import java.util.Locale

/**
 * 给文章正文套一层页面：背景、文字、链接用应用配色，图片按屏宽缩放。
 */
object HtmlThemeHelper {

    /**
     * [html] goes into the body unchanged. The result is meant for
     * WebView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null).
     */
    fun wrapArticleHtml(context: Context, html: String): String {
        // Colours are read through the given context, so they follow the resource values for that
        // context's configuration.
        val background = colorHex(context, R.color.card_background)
        val text = colorHex(context, R.color.ink)
        val link = colorHex(context, R.color.leaf)
        // trimIndent strips only the template's common indentation; the body and closing tags are
        // appended afterwards, so the article text is never re-indented and the page always ends
        // with the closing body and html tags.
        return """
            <!DOCTYPE html>
            <html>
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <style>
            body { margin: 0; padding: 16px; background: $background; color: $text; font-size: 16px; line-height: 1.7; word-wrap: break-word; }
            a { color: $link; }
            img { max-width: 100%; height: auto; border-radius: 8px; }
            </style>
            </head>
            <body>
        """.trimIndent() + "\n" + html + "\n</body>\n</html>"
    }

    /** The colour as #rrggbb; alpha is dropped. */
    private fun colorHex(context: Context, colorRes: Int): String =
        String.format(Locale.US, "#%06x", ContextCompat.getColor(context, colorRes) and 0xFFFFFF)
}
