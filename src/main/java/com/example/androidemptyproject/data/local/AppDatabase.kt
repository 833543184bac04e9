/*
 * The app's one Room database. get() builds it on first use from the application context and
 * hands the same instance to every later caller.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room checks the stored schema against these six entities at version 1. Setting exportSchema =
 * false keeps Room from writing a schema file during the build.
 */
@Database(
    entities = [
        PlantEntity::class,
        CareLogEntity::class,
        DiaryEntity::class,
        GardenZoneEntity::class,
        FertilizerFormulaEntity::class,
        WaterBatchLogEntity::class,
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun plantDao(): PlantDao
    abstract fun careLogDao(): CareLogDao
    abstract fun diaryDao(): DiaryDao
    abstract fun gardenZoneDao(): GardenZoneDao
    abstract fun fertilizerFormulaDao(): FertilizerFormulaDao
    abstract fun waterBatchLogDao(): WaterBatchLogDao

    companion object {
        private const val DB_NAME = "plant_diary.db"

        @Volatile
        private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The application context is used so the singleton never keeps an Activity alive,
                // even when a caller passes one in.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DB_NAME
                ).build().also { instance = it }
            }
    }
}
