/*
 * One care action on a plant in the Room table care_logs. type is one of water, fertilize, prune,
 * repot or status; note and photo are optional, and createdAt defaults to the moment the log is
 * built.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "care_logs")
data class CareLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val plantId: Long,
    val type: String,
    val note: String? = null,
    val photo: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
