/*
 * Loads the plant wiki from a bundled JSON asset once, when first needed, then serves the whole
 * list, a lookup by id and a filtered search over it.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.reflect.TypeToken

class PlantWikiRepository(context: Context) {
    private val allEntries: List<PlantWikiEntry> by lazy {
        // The asset is read and parsed only when a method first touches the list, so a missing or
        // malformed file throws there.
        val json = context.assets.open("plant_wiki.json").bufferedReader().use { it.readText() }
        val type = object : TypeToken<List<PlantWikiEntry>>() {}.type
        // Each entry starts from the constructor's defaults, so a field the asset leaves out stays
        // empty text instead of null.
        GsonBuilder().registerTypeAdapter(PlantWikiEntry::class.java, InstanceCreator { PlantWikiEntry("", "") })
            .create().fromJson(json, type)
    }

    fun all(): List<PlantWikiEntry> = allEntries

    /**
     * This is a linear scan: if ids repeat, the first entry in asset order wins, and an unknown id
     * gives null.
     */
    fun byId(id: String): PlantWikiEntry? = allEntries.firstOrNull { it.id == id }

    fun search(query: String, typeFilter: String? = null, difficultyFilter: String? = null): List<PlantWikiEntry> {
        // After trimming, an all-space query becomes empty and matches every entry that passes the
        // filters.
        val q = query.trim()
        return allEntries.filter { item ->
            val okType = typeFilter.isNullOrBlank() || item.type == typeFilter
            val okDiff = difficultyFilter.isNullOrBlank() || item.difficulty == difficultyFilter
            // A blank type or difficulty filter is skipped; a set one must match exactly, while
            // the query matches name or alias ignoring case.
            val okQuery = q.isEmpty() || item.name.contains(q, true) || item.alias.contains(q, true)
            okType && okDiff && okQuery
        }
    }
}
