/*
 * Gives the app one entry point to the Room database from AppDatabase, holding its plant, care-log
 * and diary DAOs. Reads are either Flow observers that emit again as tables change, or suspend
 * one-shot queries; all writes are suspend calls. Two writes touch two tables in a fixed order:
 * deleting a plant and adding a care log.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LocalDataRepository(context: Context) {
    private val db = AppDatabase.get(context)
    private val plantDao = db.plantDao()
    private val careLogDao = db.careLogDao()
    private val diaryDao = db.diaryDao()

    fun observePlants(): Flow<List<PlantEntity>> = plantDao.observePlants()
    fun observePlantCount(): Flow<Int> = plantDao.observePlantCount()
    fun observeHealthyCount(): Flow<Int> = plantDao.observeHealthyCount()
    fun observeDormantCount(): Flow<Int> = plantDao.observeDormantCount()
    fun observeSickCount(): Flow<Int> = plantDao.observeSickCount()
    /**
     * Moves the current local time back to midnight on the first of the month, in the default time
     * zone, and passes that instant's epoch millis to the DAO. For example, 17 March 15:42:09.500
     * becomes 1 March 00:00:00.000. The instant is fixed when this method is called, so a Flow
     * that is still being collected keeps the old month after the month changes.
     */
    fun observeMonthCareCount(): Flow<Int> {
        // Start of the current month
        val calendar = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return careLogDao.observeMonthCareCount(calendar.timeInMillis)
    }
    fun observeDiaries(): Flow<List<DiaryEntity>> = diaryDao.observeAll()
    fun observeDiaryCount(): Flow<Int> = diaryDao.observeCount()
    fun careLogs(plantId: Long): Flow<List<CareLogEntity>> = careLogDao.logsForPlant(plantId)
    fun observeLogCount(plantId: Long): Flow<Int> = careLogDao.observeLogCount(plantId)
    /**
     * Turns the DAO's per-plant count rows into a map from plantId to count. A plant with no rows
     * has no key, so a lookup for it returns null. If two rows shared a plantId, the later one
     * would win.
     */
    fun observeLogCounts(): Flow<Map<Long, Int>> = careLogDao.observeLogCounts().map { rows ->
        rows.associate { it.plantId to it.count }
    }

    suspend fun addPlant(plant: PlantEntity): Long = plantDao.insert(plant)
    suspend fun updatePlant(plant: PlantEntity) {
        plantDao.update(plant)
    }
    suspend fun getPlant(id: Long): PlantEntity? = plantDao.getById(id)
    /**
     * Removes the plant's care logs before the plant itself, so no log is left pointing at an id
     * that no longer exists.
     */
    suspend fun deletePlant(id: Long) {
        careLogDao.deleteForPlant(id)
        plantDao.delete(id)
    }

    /**
     * Inserts the log first, then sets the owning plant's lastCareAt to the log's createdAt. If
     * the plant is not found, the log stays stored and no plant is changed.
     */
    suspend fun addCareLog(log: CareLogEntity) {
        careLogDao.insert(log)
        val plant = plantDao.getById(log.plantId) ?: return
        plantDao.update(plant.copy(lastCareAt = log.createdAt))
    }

    suspend fun deleteCareLog(id: Long) {
        careLogDao.delete(id)
    }
    suspend fun latestCare(plantId: Long): CareLogEntity? = careLogDao.latestForPlant(plantId)

    suspend fun addDiary(diary: DiaryEntity): Long = diaryDao.insert(diary)
    suspend fun getDiary(id: Long): DiaryEntity? = diaryDao.getById(id)
    suspend fun deleteDiary(id: Long) {
        diaryDao.delete(id)
    }

    suspend fun allPlants(): List<PlantEntity> = plantDao.allPlants()
    suspend fun careLogsBetween(fromMillis: Long, toMillis: Long): List<CareLogEntity> =
        careLogDao.logsBetween(fromMillis, toMillis)
}
