/*
 * Holds the string resource ids of eight preset diary tags in a fixed order; callers turn the ids
 * into text themselves.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.R

object DiaryWriteTags {
    val presets = listOf(
        R.string.diary_tag_daily,
        R.string.diary_tag_water,
        R.string.diary_tag_fertilize,
        R.string.diary_tag_bloom,
        R.string.diary_tag_repot,
        R.string.diary_tag_pest,
        R.string.diary_tag_mood,
        R.string.diary_tag_season,
    )
}
