/*
 * Room access to garden_zones: the list streams in sortOrder, count tells whether seeding is due.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GardenZoneDao {
    @Query("SELECT * FROM garden_zones ORDER BY sortOrder, id")
    fun observeAll(): Flow<List<GardenZoneEntity>>

    @Query("SELECT COUNT(*) FROM garden_zones")
    suspend fun count(): Int

    @Insert
    suspend fun insert(zone: GardenZoneEntity): Long
}
