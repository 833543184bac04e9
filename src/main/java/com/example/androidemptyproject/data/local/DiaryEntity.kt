/*
 * One diary entry in the Room table diaries. tags holds the picked tags joined with "、", or null
 * when none was picked; createdAt defaults to the moment the entry is built.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diaries")
data class DiaryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val title: String,
    val content: String,
    val imageUri: String? = null,
    val plantStatus: String? = null,
    val tags: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
