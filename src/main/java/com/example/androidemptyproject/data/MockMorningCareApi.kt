/*
 * Persists garden zones, fertilizer formulas, plants, care logs and morning batch logs through the
 * Room DAOs of one AppDatabase. Screens read zones, formulas and batch logs through the observe*
 * flows, and writes land in the same tables, so those flows update. ensureSeeded fills empty
 * tables once, inside one transaction. saveFormula and deleteFormula edit formulas after a short
 * delay. submitMorningBatch turns a per-plant action map into care logs, lastCareAt updates and
 * one summary batch row.
 */
package com.example.androidemptyproject.data

import android.content.Context
import androidx.room.withTransaction
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.FertilizerFormulaEntity
import com.example.androidemptyproject.data.local.GardenZoneEntity
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.data.local.WaterBatchLogEntity
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * 模拟「晨间巡园」与「配方持久化」后端：均使用 Room 落库。
 */
class MockMorningCareApi(context: Context) {

    /**
     * All DAOs come from this one database instance, which lets withTransaction in ensureSeeded
     * cover writes made through every one of them.
     */
    private val db = AppDatabase.get(context)
    private val zoneDao = db.gardenZoneDao()
    private val formulaDao = db.fertilizerFormulaDao()
    private val batchDao = db.waterBatchLogDao()
    private val plantDao = db.plantDao()
    private val careLogDao = db.careLogDao()

    /**
     * Room flows emit again whenever the underlying table changes, so collectors see rows written
     * by seed, saveFormula or submitMorningBatch.
     */
    fun observeZones(): Flow<List<GardenZoneEntity>> = zoneDao.observeAll()

    fun observeFormulas(): Flow<List<FertilizerFormulaEntity>> = formulaDao.observeAll()

    fun observeBatchLogs(): Flow<List<WaterBatchLogEntity>> = batchDao.observeAll()

    /**
     * Each table is seeded only while it is empty, so calling this repeatedly adds nothing once
     * data exists. One transaction: tabs that open together seed one after another, so none sees a
     * half-seeded table.
     */
    suspend fun ensureSeeded() = db.withTransaction { seed() }

    private suspend fun seed() {
        val now = System.currentTimeMillis()
        // Each table gets its own emptiness check, so a table that already has rows is left alone
        // while the others are still seeded.
        if (zoneDao.count() == 0) {
            val zones = listOf(
                GardenZoneEntity(name = "南阳台", exposureLabel = "强光通风", sortOrder = 1),
                GardenZoneEntity(name = "客厅窗台", exposureLabel = "散射光", sortOrder = 2),
                GardenZoneEntity(name = "书房桌面", exposureLabel = "室内柔和", sortOrder = 3),
                GardenZoneEntity(name = "露台", exposureLabel = "全日照", sortOrder = 4),
            )
            // Inserted in sortOrder order, with the same names and order as DEFAULT_ZONES.
            zones.forEach { zoneDao.insert(it) }
        }
        // The labels use the same grams formula as saveFormula: 1.5 × 1000 / 1000 gives "1.50
        // g/ml", and 2.0 × 1000 / 1500 gives "1.33 g/ml".
        if (formulaDao.count() == 0) {
            formulaDao.insert(
                FertilizerFormulaEntity(
                    name = "花多多1号均衡肥",
                    waterLiters = 1.5f,
                    ratioDenominator = 1000,
                    weightPerAnchorLabel = String.format(Locale.CHINA, "%.2f g/ml", 1.5f * 1000f / 1000f),
                    targetStage = "生长期通用",
                    safeSoakIntervalDays = 10,
                ),
            )
            formulaDao.insert(
                FertilizerFormulaEntity(
                    name = "磷酸二氢钾促花液",
                    waterLiters = 2.0f,
                    ratioDenominator = 1500,
                    weightPerAnchorLabel = String.format(Locale.CHINA, "%.2f g/ml", 2.0f * 1000f / 1500f),
                    targetStage = "现蕾促花期",
                    safeSoakIntervalDays = 7,
                ),
            )
        }
        // Plants are checked through the first emitted list of observePlants instead of a count
        // query, and seeding runs only when that list is empty.
        val existing = plantDao.observePlants().first()
        if (existing.isEmpty()) {
            // Times are in milliseconds. 14 * 24 * 3600 is 1,209,600, which fits in an Int, and
            // multiplying by 1000L widens it to Long. In each seeded plant, lastCareAt is older
            // than waterIntervalDays; here 4 days have passed against an interval of 2.
            plantDao.insert(
                PlantEntity(
                    name = "茉莉·重瓣",
                    status = "healthy",
                    note = "晨间喜大水大肥，见干即浇透",
                    tags = "喜阳,花香",
                    pinned = true,
                    waterIntervalDays = 2,
                    createdAt = now - 14 * 24 * 3600 * 1000L,
                    addedAt = now - 14 * 24 * 3600 * 1000L,
                    lastCareAt = now - 4 * 24 * 3600 * 1000L,
                    zoneName = "南阳台",
                ),
            )
            plantDao.insert(
                PlantEntity(
                    name = "白掌·一帆风顺",
                    status = "healthy",
                    note = "客厅散射光养护，叶面可晨间喷雾",
                    tags = "观叶,耐阴",
                    waterIntervalDays = 3,
                    createdAt = now - 10 * 24 * 3600 * 1000L,
                    addedAt = now - 10 * 24 * 3600 * 1000L,
                    lastCareAt = now - 5 * 24 * 3600 * 1000L,
                    zoneName = "客厅窗台",
                ),
            )
            plantDao.insert(
                PlantEntity(
                    name = "文竹·书案小品",
                    status = "healthy",
                    note = "忌积水，保持空气湿度",
                    tags = "观叶,桌面",
                    waterIntervalDays = 3,
                    createdAt = now - 7 * 24 * 3600 * 1000L,
                    addedAt = now - 7 * 24 * 3600 * 1000L,
                    lastCareAt = now - 4 * 24 * 3600 * 1000L,
                    zoneName = "书房桌面",
                ),
            )
        }
    }

    /** 保存配方（Room） */
    suspend fun saveFormula(
        name: String,
        potLiters: Float,
        ratioDenominator: Int,
        stageTag: String,
        safeIntervalDays: Int,
    ): Long {
        delay(200)
        // coerceAtLeast(1) keeps a zero or negative denominator from dividing the amount. For
        // example, 2.0 L with denominator 0 gives 2000.00, but the raw denominator is still what
        // gets stored.
        val grams = potLiters * 1000f / ratioDenominator.coerceAtLeast(1)
        // Locale.CHINA makes the decimal separator a dot and keeps two decimal places.
        val label = String.format(Locale.CHINA, "%.2f g/ml", grams)
        // Returns the row id that the DAO insert reports for the new formula.
        return formulaDao.insert(
            FertilizerFormulaEntity(
                name = name,
                waterLiters = potLiters,
                ratioDenominator = ratioDenominator,
                weightPerAnchorLabel = label,
                targetStage = stageTag,
                safeSoakIntervalDays = safeIntervalDays,
            ),
        )
    }

    suspend fun deleteFormula(id: Long) {
        delay(120)
        formulaDao.delete(id)
    }

    /**
     * 晨间巡园批量提交：为每盆写入 care_log，并更新植物 lastCareAt；写入批次日志。
     */
    suspend fun submitMorningBatch(
        zoneName: String,
        actions: Map<Long, String>,
        formulaName: String,
    ): WaterBatchLogEntity {
        // The writes below run one by one without a transaction, so a failure partway through
        // keeps the logs already inserted.
        delay(250)
        val now = System.currentTimeMillis()
        var watered = 0
        var fertilized = 0
        var sprayed = 0
        // Map keys are unique, so each plant gets at most one action. An empty map still produces
        // a batch with 0 plants.
        for ((plantId, action) in actions) {
            if (action == "skip") continue
            // watered counts every action except skip, so it includes formula and spray. Any
            // unrecognised action string falls into the clear-water branch.
            watered++
            when (action) {
                "formula" -> {
                    fertilized++
                    careLogDao.insert(
                        CareLogEntity(
                            plantId = plantId,
                            type = "fertilize",
                            note = "晨浇批次：按「$formulaName」灌根",
                            createdAt = now,
                        ),
                    )
                }
                "spray" -> {
                    sprayed++
                    careLogDao.insert(
                        CareLogEntity(
                            plantId = plantId,
                            type = "status",
                            note = "晨浇批次：叶面喷雾增湿",
                            createdAt = now,
                        ),
                    )
                }
                else -> {
                    careLogDao.insert(
                        CareLogEntity(
                            plantId = plantId,
                            type = "water",
                            note = "晨浇批次：清水浇透",
                            createdAt = now,
                        ),
                    )
                }
            }
            // An unknown plant id still gets its care log and is still counted; only the
            // lastCareAt update is skipped. Spray and formula actions also reset lastCareAt.
            plantDao.getById(plantId)?.let { p ->
                plantDao.update(p.copy(lastCareAt = now))
            }
        }
        // The clear-water count is derived by subtraction. For example, {1:"water", 2:"formula",
        // 3:"spray", 4:"skip"} gives 3 plants: 1 clear, 1 formula and 1 spray.
        val summary = "巡园「$zoneName」完成 $watered 盆（清水 ${watered - fertilized - sprayed} / " +
            "配方灌根 $fertilized / 喷雾 $sprayed）"
        val batch = WaterBatchLogEntity(
            zoneName = zoneName,
            plantCount = watered,
            formulaName = formulaName,
            summary = summary,
            createdAt = now,
        )
        // The id returned by insert is discarded. The caller gets the entity built here, not a row
        // read back from the table.
        batchDao.insert(batch)
        return batch
    }

    companion object {
        /**
         * Matches the names given to the seeded zones, in the same order.
         */
        val DEFAULT_ZONES: List<String> = listOf("南阳台", "客厅窗台", "书房桌面", "露台")
    }
}
