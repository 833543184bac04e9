/*
 * Records, per plant id, whether the plant is ticked on the care checklist, as one string set of
 * ids in a private preferences file.
 */
package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 植物清单的勾选状态（按植物 id，SharedPreferences）。DiaryApp 启动时调用 init。
 */
object CareChecklistPrefs {
    private const val FILE = "care_checklist"
    private const val KEY_CHECKED = "checked_ids"

    /**
     * Any call before init throws, because prefs is lateinit.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    /**
     * Edits a mutable copy and writes the whole set back; ticking an id twice, or unticking one
     * never ticked, leaves the set as it was.
     */
    fun setChecked(plantId: Long, checked: Boolean) {
        val ids = checkedIds().toMutableSet()
        if (checked) ids.add(plantId.toString()) else ids.remove(plantId.toString())
        prefs.edit().putStringSet(KEY_CHECKED, ids).apply()
    }

    fun isChecked(plantId: Long): Boolean = plantId.toString() in checkedIds()

    private fun checkedIds(): Set<String> = prefs.getStringSet(KEY_CHECKED, null) ?: emptySet()
}
