/*
 * Defines the fixed diary plant-status keys and pairs each one with a string resource, so a stored
 * key can be turned into a label or a resource id.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.R

object DiaryPlantStatus {
    const val BLOOM = "bloom"
    const val NEW_LEAF = "new_leaf"
    const val HEALTHY = "healthy"
    const val NEED_WATER = "need_water"
    const val DRY_SOIL = "dry_soil"
    const val WITHER = "wither"
    const val FADING = "fading"
    const val PEST = "pest"
    const val PRUNE = "prune"
    const val REPOT = "repot"

    /**
     * Both lookups scan this list in order and use the first pair whose key matches.
     */
    val options = listOf(
        BLOOM to R.string.diary_status_bloom,
        NEW_LEAF to R.string.diary_status_new_leaf,
        HEALTHY to R.string.diary_status_healthy,
        NEED_WATER to R.string.diary_status_need_water,
        DRY_SOIL to R.string.diary_status_dry_soil,
        WITHER to R.string.diary_status_wither,
        FADING to R.string.diary_status_fading,
        PEST to R.string.diary_status_pest,
        PRUNE to R.string.diary_status_prune,
        REPOT to R.string.diary_status_repot,
    )

    /**
     * Null, blank or unrecognised keys give null, while "pest" gives the localized text of
     * diary_status_pest.
     */
    fun label(context: Context, key: String?): String? {
        if (key.isNullOrBlank()) return null
        val res = options.find { it.first == key }?.second ?: return null
        return context.getString(res)
    }

    /**
     * Same lookup without a Context; null or unmatched keys give null.
     */
    fun labelRes(key: String?): Int? =
        options.find { it.first == key }?.second
}
