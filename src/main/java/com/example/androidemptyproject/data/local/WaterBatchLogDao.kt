/*
 * Room access to water_batch_logs: insert returns the new row id, and observeAll streams every
 * row, newest first.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WaterBatchLogDao {
    @Insert
    suspend fun insert(log: WaterBatchLogEntity): Long

    @Query("SELECT * FROM water_batch_logs ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<WaterBatchLogEntity>>
}
