/*
 * One garden zone in the Room table garden_zones. A plant belongs to a zone when its zoneName
 * equals the zone's name; sortOrder sets the order of the zone chips.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "garden_zones")
data class GardenZoneEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val exposureLabel: String,
    val sortOrder: Int
)
