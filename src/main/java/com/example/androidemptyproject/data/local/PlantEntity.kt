/*
 * One row of the Room table plants. Status holds one of the three companion strings, tags keeps
 * every label in one comma-separated string, and lastCareAt stays 0 until a care log is added.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "plants")
data class PlantEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val status: String = STATUS_HEALTHY,
    val coverUri: String? = null,
    val note: String? = null,
    val tags: String = "",
    val pinned: Boolean = false,
    val addedAt: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis(),
    val lastCareAt: Long = 0L,
    val wantToGrow: Boolean = false,
    val waterIntervalDays: Int = 3,
    val zoneName: String = "南阳台"
) {
    /**
     * Splits on commas, trims each piece and drops blanks, so " a, ,b " gives [a, b] and an empty
     * string gives an empty list.
     */
    fun tagList(): List<String> = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    companion object {
        const val STATUS_HEALTHY = "healthy"
        const val STATUS_DORMANT = "dormant"
        const val STATUS_SICK = "sick"
    }
}
