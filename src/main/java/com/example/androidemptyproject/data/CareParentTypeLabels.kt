package com.example.androidemptyproject.data

/**
 * 养护分类父类：分组键、中文名与展示顺序。键与 CareTypeIcons 一致。
 */
object CareParentTypeLabels {
    /** Group of every parent type that is blank, missing or not listed below. */
    const val OTHER = "other"

    /**
     * Display order is the order of this map; OTHER comes after all of them.
     */
    private val labels: Map<String, String> = linkedMapOf(
        "woody" to "木本花卉",
        "perennial" to "宿根花卉",
        "bulb" to "球根花卉",
        "foliage" to "观叶植物",
        "annual" to "一二年生花卉",
        "succulent" to "多肉植物",
        "vegetable" to "蔬菜",
        "orchid" to "兰花",
        "aquatic" to "水生植物",
        "fern" to "蕨类",
    )
    private const val OTHER_LABEL = "其他"

    private val order: List<String> = labels.keys.toList()

    /**
     * Trimmed first, like CareTypeIcons, so " woody " groups with "woody". Anything not listed
     * goes to OTHER.
     */
    fun groupKey(parentTypeValue: String?): String {
        val key = parentTypeValue?.trim().orEmpty()
        return if (key in labels) key else OTHER
    }

    /** Listed keys in display order, then any other key by name, OTHER last. */
    fun sortKeys(keys: Set<String>): List<String> =
        keys.sortedWith(compareBy<String>({ rank(it) }, { it }))

    private fun rank(key: String): Int = when {
        key == OTHER -> order.size + 1
        key in labels -> order.indexOf(key)
        else -> order.size
    }

    /** Takes a group key or a raw parent type value; both give the same label. */
    fun label(key: String?): String = labels[groupKey(key)] ?: OTHER_LABEL
}
