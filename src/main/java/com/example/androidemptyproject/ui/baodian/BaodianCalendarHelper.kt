/*
 * Turns flower calendar rows into plant keywords and keeps only those matched to a care category
 * that has at least one article. Names are split from a row's five activity fields and matched to
 * categories by substring. The matched ids are probed through the repository, and the probe result
 * filters the names, so loadCategoryIdsWithArticles must run before filterPlantsWithArticles.
 */
package com.example.androidemptyproject.ui.baodian

import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.base.NetworkResult

object BaodianCalendarHelper {

    fun splitPlants(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // Splits on the enumeration comma and on full-width and ASCII commas and semicolons, so
        // "a、 b,,c" yields [a, b, c].
        return raw.split("、", ",", "，", ";", "；")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun plantNamesInRow(row: FlowerCalendarRowDto): List<String> {
        val fields = listOf(
            row.sowing,
            row.planting,
            row.cutting,
            row.transplant,
            row.harvest,
        )
        // A plant listed under two activities appears once, in first-seen order.
        return fields.flatMap { splitPlants(it) }.distinct()
    }

    /**
     * The first category whose name contains the plant name wins, so a short name can match a
     * longer category name.
     */
    fun findCareMatch(plantName: String, careLookup: List<FlowerCategoryDto>): FlowerCategoryDto? =
        careLookup.find { it.name.contains(plantName) }

    /** Asks for a single article per category to find the ones that have any. */
    suspend fun loadCategoryIdsWithArticles(
        repo: FlowerBaodianRepository,
        categoryIds: Set<Int>,
    ): Set<Int> {
        val out = mutableSetOf<Int>()
        for (id in categoryIds) {
            // A failure and an empty page both leave the id out, and the requests run one after
            // another.
            when (val r = repo.articles(categoryId = id, size = 1)) {
                is NetworkResult.Success -> if (r.data.items.isNotEmpty()) out.add(id)
                else -> {}
            }
        }
        return out
    }

    /** 仅保留在种花宝典文库中有文章的植物关键词 */
    fun filterPlantsWithArticles(
        plantNames: List<String>,
        careLookup: List<FlowerCategoryDto>,
        categoryIdsWithArticles: Set<Int>,
    ): List<String> = plantNames.filter { name ->
        val cat = findCareMatch(name, careLookup)
        // Names with no category match are dropped.
        cat != null && categoryIdsWithArticles.contains(cat.id)
    }

    fun categoryIdsForPlantNames(
        plantNames: List<String>,
        careLookup: List<FlowerCategoryDto>,
    ): Set<Int> = plantNames.mapNotNull { findCareMatch(it, careLookup)?.id }.toSet()
}
