/*
 * Resolves a category key to an emoji, with separate fallbacks for missing and unknown keys.
 */
package com.example.androidemptyproject.data

/** 按分类父类返回不同图标（emoji） */
object CareTypeIcons {
    private val emoji: Map<String, String> = mapOf(
        "woody" to "🌳",
        "perennial" to "🌸",
        "bulb" to "🌷",
        "foliage" to "🍃",
        "annual" to "🌼",
        "succulent" to "🌵",
        "vegetable" to "🥬",
        "orchid" to "💮",
        "aquatic" to "💧",
        "fern" to "🌿",
    )

    /**
     * Keys are trimmed but case-sensitive: " bulb " gives 🌷, "Bulb" gives 🪴, and null or blank
     * gives 🌿.
     */
    fun emoji(parentTypeKey: String?): String {
        val key = parentTypeKey?.trim().orEmpty()
        if (key.isEmpty()) return "🌿"
        return emoji[key] ?: "🪴"
    }
}
