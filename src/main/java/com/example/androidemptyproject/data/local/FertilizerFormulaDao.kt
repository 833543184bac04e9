/*
 * Room access to fertilizer_formulas: the list streams in the order the formulas were saved,
 * insert returns the new row id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FertilizerFormulaDao {
    @Query("SELECT * FROM fertilizer_formulas ORDER BY id")
    fun observeAll(): Flow<List<FertilizerFormulaEntity>>

    @Query("SELECT COUNT(*) FROM fertilizer_formulas")
    suspend fun count(): Int

    @Insert
    suspend fun insert(formula: FertilizerFormulaEntity): Long

    @Query("DELETE FROM fertilizer_formulas WHERE id = :id")
    suspend fun delete(id: Long)
}
