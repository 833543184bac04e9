package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences
import com.example.androidemptyproject.data.MockMorningCareApi

/**
 * 添加植物时可选的标签：预设标签（默认区域名在前，再是常用植物标签）加用户自定义标签。
 * 自定义标签按添加顺序存于 SharedPreferences，DiaryApp 启动时调用 init。
 */
object PlantTagPrefs {
    private const val FILE = "plant_tags"
    private const val KEY_CUSTOM = "custom_tags"
    /** Tags are kept in one string, one per line, so their order survives. */
    private const val SEPARATOR = "\n"

    /**
     * The zone names come first: AddPlantActivity takes the plant's zone from the first selected
     * tag that is a default zone.
     */
    private val presetTags: List<String> =
        MockMorningCareApi.DEFAULT_ZONES + listOf("观叶", "开花", "多肉", "喜阳", "耐阴", "花香")

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    /** Preset tags, then custom tags in the order they were added, without duplicates. */
    fun allSelectableTags(): List<String> = (presetTags + getCustomTags()).distinct()

    fun getCustomTags(): List<String> =
        prefs.getString(KEY_CUSTOM, null).orEmpty().split(SEPARATOR).filter { it.isNotBlank() }

    /** A blank tag, a preset tag or one already added is ignored. */
    fun addCustomTag(tag: String) {
        val t = tag.trim()
        if (t.isEmpty() || t in presetTags) return
        val custom = getCustomTags()
        if (t in custom) return
        save(custom + t)
    }

    fun removeCustomTag(tag: String) {
        save(getCustomTags() - tag)
    }

    private fun save(tags: List<String>) {
        prefs.edit().putString(KEY_CUSTOM, tags.joinToString(SEPARATOR)).apply()
    }
}
