/*
 * One stored batch-watering record: the zone, plant count and formula, plus a text summary and a
 * creation time in epoch millis.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "water_batch_logs")
data class WaterBatchLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val zoneName: String,
    val plantCount: Int,
    val formulaName: String,
    val summary: String,
    val createdAt: Long = System.currentTimeMillis()
)
