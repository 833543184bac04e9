package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.LocalDataRepository

/**
 * 植物清单的本地养护接口：勾选即记一次浇水。
 */
class GardenLocalApi(context: Context) {

    private val repo = LocalDataRepository(context)

    /**
     * Adds a "water" care log timed now; the repository then moves the plant's lastCareAt to it.
     */
    suspend fun recordWater(plantId: Long) {
        repo.addCareLog(CareLogEntity(plantId = plantId, type = "water"))
    }
}
