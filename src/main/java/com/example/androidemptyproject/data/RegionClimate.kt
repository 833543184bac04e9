/*
 * Holds fixed climate notes for seven regions of China, looked up by region name, with the display
 * order kept in a separate list.
 */
package com.example.androidemptyproject.data

object RegionClimate {
    /**
     * The key must match exactly; any other name, including one with extra spaces, gives null.
     */
    fun info(region: String): RegionClimateInfo? = map[region]

    /**
     * Every name here is also a key of map, so walking this list through info never yields null; a
     * new region has to be added in both places.
     */
    val orderedRegions = listOf("华北", "华东", "华中", "华南", "西南", "东北", "西北")

    /**
     * Each entry repeats its key in its region field; bullets names the provinces the region
     * covers, and conclusion gives watering advice for its climate.
     */
    private val map = mapOf(
        "华北" to RegionClimateInfo(
            region = "华北",
            icon = "🌳",
            bullets = "华北：河南、山东、河北、山西、北京、天津、陕西中部",
            conclusion = "晨浇册记：冬浇减至十天摸土，春返青后改五天；平原风大陶盆失水快，清晨优先一叶盆。"
        ),
        "华东" to RegionClimateInfo(
            region = "华东",
            icon = "🌧️",
            bullets = "华东：江苏、安徽、浙江、上海、江西、福建",
            conclusion = "晨浇册记：梅雨连阴雨暂停表浇，改看托盘；伏天早晚两次薄浇优于中午猛灌。"
        ),
        "华中" to RegionClimateInfo(
            region = "华中",
            icon = "🔥",
            bullets = "华中：湖北、湖南、河南南部",
            conclusion = "晨浇册记：丘陵晨雾多，土表湿心仍干；瓜果膨大期与花果期错开大水，防裂果。"
        ),
        "华南" to RegionClimateInfo(
            region = "华南",
            icon = "🌴",
            bullets = "华南：广东、广西、海南、港澳",
            conclusion = "晨浇册记：冬仍须定期薄浇防旱；夏季多阴雨天忌顺手补浇，以质量轻抬盆为准。"
        ),
        "西南" to RegionClimateInfo(
            region = "西南",
            icon = "⛰️",
            bullets = "西南：四川、重庆、云南、贵州、西藏",
            conclusion = "晨浇册记：盆地闷湿，松土与浇透隔天做；高原蒸发快但日温差大，傍晚不浇冷土。"
        ),
        "东北" to RegionClimateInfo(
            region = "东北",
            icon = "❄️",
            bullets = "东北：辽宁、吉林、黑龙江",
            conclusion = "晨浇册记：漫长供暖季室内偏干，喷雾与根部浇水交替；室外解冻前严禁破冰浇根。"
        ),
        "西北" to RegionClimateInfo(
            region = "西北",
            icon = "🏜️",
            bullets = "西北：陕西北部、甘肃、宁夏、青海、新疆",
            conclusion = "晨浇册记：滴灌或浸盆更省水；风沙天叶面冲尘后再浇，防毛孔堵塞。"
        )
    )
}
