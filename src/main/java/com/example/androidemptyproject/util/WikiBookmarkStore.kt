package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 本地百科收藏（按百科条目 id，SharedPreferences）。DiaryApp 启动时调用 init。
 */
object WikiBookmarkStore {
    private const val FILE = "wiki_bookmarks"
    private const val KEY_IDS = "ids"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    fun isBookmarked(id: String): Boolean = id in bookmarkedIds()

    /** Adds or removes the id and returns the new state: true when it is now bookmarked. */
    fun toggle(id: String): Boolean {
        val ids = bookmarkedIds().toMutableSet()
        val added = ids.add(id)
        if (!added) ids.remove(id)
        prefs.edit().putStringSet(KEY_IDS, ids).apply()
        return added
    }

    /** A copy: the set SharedPreferences returns must not be changed. */
    fun bookmarkedIds(): Set<String> = prefs.getStringSet(KEY_IDS, null)?.toSet() ?: emptySet()

    fun count(): Int = bookmarkedIds().size
}
