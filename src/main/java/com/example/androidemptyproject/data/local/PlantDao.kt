/*
 * Room access to plants. Lists come pinned first, then newest first. The three status counts
 * share one query that takes the status as a parameter.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class PlantDao {
    /**
     * pinned is sorted DESC, so pinned rows come first. Room emits this Flow again whenever the
     * plants table changes.
     */
    @Query("SELECT * FROM plants ORDER BY pinned DESC, createdAt DESC")
    abstract fun observePlants(): Flow<List<PlantEntity>>

    @Query("SELECT COUNT(*) FROM plants")
    abstract fun observePlantCount(): Flow<Int>

    /**
     * The status must match exactly. A plant whose status is none of the three constants is
     * counted by none of the helpers below, but observePlantCount still includes it.
     */
    @Query("SELECT COUNT(*) FROM plants WHERE status = :status")
    abstract fun observeStatusCount(status: String): Flow<Int>

    /**
     * Room keeps concrete methods in an abstract-class DAO as written, so these wrappers can fix
     * the status argument for their callers.
     */
    fun observeHealthyCount(): Flow<Int> = observeStatusCount(PlantEntity.STATUS_HEALTHY)
    fun observeDormantCount(): Flow<Int> = observeStatusCount(PlantEntity.STATUS_DORMANT)
    fun observeSickCount(): Flow<Int> = observeStatusCount(PlantEntity.STATUS_SICK)

    @Insert
    abstract suspend fun insert(plant: PlantEntity): Long

    /**
     * The row is matched by primary key. An entity whose id is not in the table changes nothing.
     */
    @Update
    abstract suspend fun update(plant: PlantEntity)

    @Query("SELECT * FROM plants WHERE id = :id")
    abstract suspend fun getById(id: Long): PlantEntity?

    @Query("DELETE FROM plants WHERE id = :id")
    abstract suspend fun delete(id: Long)

    /**
     * This uses the same order as observePlants but reads once, for code that needs a snapshot
     * rather than a stream.
     */
    @Query("SELECT * FROM plants ORDER BY pinned DESC, createdAt DESC")
    abstract suspend fun allPlants(): List<PlantEntity>
}
