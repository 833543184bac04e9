package com.example.androidemptyproject.data

/**
 * 「我的」页等级：连续打卡、养的盆数与本月养护次数折成积分，每 20 分升一级，1 级起，最高 10 级。
 */
object MineLevelHelper {
    private const val POINTS_PER_LEVEL = 20
    private const val MAX_LEVEL = 10

    /**
     * Points are streak × 2 + plantCount × 5 + monthCare. Example: a 3-day streak, 2 plants and
     * 6 care logs give 6 + 10 + 6 = 22 points, so level 2.
     */
    fun computeLevel(streak: Int, plantCount: Int, monthCare: Int): Int {
        val points = streak * 2 + plantCount * 5 + monthCare
        return (1 + points / POINTS_PER_LEVEL).coerceIn(1, MAX_LEVEL)
    }
}
