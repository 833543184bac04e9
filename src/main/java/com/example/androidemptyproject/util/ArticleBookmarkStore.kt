package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 文章收藏（按文章 id，SharedPreferences）。DiaryApp 启动时调用 init。
 */
object ArticleBookmarkStore {
    private const val FILE = "article_bookmarks"
    private const val KEY_IDS = "ids"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    fun isBookmarked(id: Int): Boolean = id.toString() in rawIds()

    /** Adds or removes the id and returns the new state: true when it is now bookmarked. */
    fun toggle(id: Int): Boolean {
        val ids = rawIds().toMutableSet()
        val added = ids.add(id.toString())
        if (!added) ids.remove(id.toString())
        prefs.edit().putStringSet(KEY_IDS, ids).apply()
        return added
    }

    fun bookmarkedIds(): Set<Int> = rawIds().mapNotNull { it.toIntOrNull() }.toSet()

    fun count(): Int = rawIds().size

    private fun rawIds(): Set<String> = prefs.getStringSet(KEY_IDS, null) ?: emptySet()
}
