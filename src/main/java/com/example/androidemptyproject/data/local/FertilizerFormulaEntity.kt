/*
 * One saved fertilizer formula in the Room table fertilizer_formulas: the water volume in litres,
 * the dilution 1:ratioDenominator, the amount label computed when it was saved, the growth stage
 * it is meant for and the safe interval between soakings.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "fertilizer_formulas")
data class FertilizerFormulaEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val waterLiters: Float,
    val ratioDenominator: Int,
    val weightPerAnchorLabel: String,
    val targetStage: String,
    val safeSoakIntervalDays: Int
)
