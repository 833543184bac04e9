/*
 * Models one plant wiki record as an immutable data class of text fields plus a pet-toxicity flag.
 */
package com.example.androidemptyproject.data

/**
 * Only id and name are required; the other fields default to empty text or false.
 */
data class PlantWikiEntry(
    val id: String,
    val name: String,
    val alias: String = "",
    val type: String = "",
    val difficulty: String = "",
    val light: String = "",
    val place: String = "",
    val bloomSeason: String = "",
    val cycle: String = "",
    val scene: String = "",
    val petToxic: Boolean = false,
    val intro: String = "",
    val temp: String = "",
    val water: String = "",
    val fertilize: String = "",
    val lightTip: String = "",
    val soil: String = "",
    val prune: String = "",
    val pests: String = "",
    val propagate: String = "",
)
