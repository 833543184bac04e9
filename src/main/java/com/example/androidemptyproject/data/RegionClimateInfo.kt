package com.example.androidemptyproject.data

/**
 * 地区气候卡：icon 为地区图标（emoji），bullets 为所含省份，conclusion 为该地区的浇水建议。
 */
data class RegionClimateInfo(
    val region: String,
    val icon: String,
    val bullets: String,
    val conclusion: String,
)
