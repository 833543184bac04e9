/*
 * Turns stored status and care-type strings into string and color resources. Every when has an
 * else branch, so any value maps to something and nothing throws, blank values included.
 * careSuccessMessage builds on careTypeLabel, so a toast and a label always name a care type the
 * same way.
 */
package com.example.androidemptyproject.data

import android.content.Context
import androidx.annotation.ColorRes
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.PlantEntity

/**
 * 植物状态与养护类型的展示文案、颜色。状态取 PlantEntity 的三个常量，未知状态按健康显示；
 * 养护类型为 water / fertilize / prune / repot / status，未知类型按状态记录显示。
 */
object PlantDisplayHelper {

    /**
     * The status is compared exactly with the PlantEntity constants, so a value with different
     * casing or padding gets the healthy label. statusDotColorRes matches the same cases, which
     * keeps the label and the dot color in step.
     */
    fun statusLabel(ctx: Context, status: String): String = ctx.getString(
        when (status) {
            PlantEntity.STATUS_DORMANT -> R.string.stat_dormant
            PlantEntity.STATUS_SICK -> R.string.stat_sick
            else -> R.string.stat_healthy
        }
    )

    @ColorRes
    fun statusDotColorRes(status: String): Int = when (status) {
        PlantEntity.STATUS_DORMANT -> R.color.orange_accent
        PlantEntity.STATUS_SICK -> R.color.danger
        else -> R.color.leaf
    }

    /**
     * The keys are the CareLogEntity type strings. The type "status" has no branch of its own and
     * lands in else, the same as any unknown type.
     */
    fun careTypeLabel(ctx: Context, type: String): String = ctx.getString(
        when (type) {
            "water" -> R.string.care_water
            "fertilize" -> R.string.care_fertilize
            "prune" -> R.string.care_prune
            "repot" -> R.string.care_repot
            else -> R.string.care_status
        }
    )

    /** care_record_success takes the care type label as its one %s argument. */
    fun careSuccessMessage(ctx: Context, type: String): String =
        ctx.getString(R.string.care_record_success, careTypeLabel(ctx, type))
}
