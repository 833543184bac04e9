/*
 * Room access to diaries: the list streams newest first, insert returns the new row id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DiaryDao {
    @Query("SELECT * FROM diaries ORDER BY createdAt DESC, id DESC")
    fun observeAll(): Flow<List<DiaryEntity>>

    @Query("SELECT COUNT(*) FROM diaries")
    fun observeCount(): Flow<Int>

    @Insert
    suspend fun insert(diary: DiaryEntity): Long

    @Query("SELECT * FROM diaries WHERE id = :id")
    suspend fun getById(id: Long): DiaryEntity?

    @Query("DELETE FROM diaries WHERE id = :id")
    suspend fun delete(id: Long)
}
