/*
 * Picks one of 24 solar-term entries from a fixed table using today's Gregorian month and day, and
 * supplies tip strings for a flower view and a vegetable view. currentTerm scans the ordered table
 * for the entry that applies today. The subtitle helpers put the current month in front of a
 * term's subtitle. Each call reads the device clock separately.
 */
package com.example.androidemptyproject.data

import java.util.Calendar

/**
 * 二十四节气简化对照表（按公历月日判定当前节气区间）。
 * 每条含：节气名、花墙副标题、花墙短句、菜园副标题、菜园短句。
 */
object SolarTermTips {

    /**
     * An entry applies from its start date until the next entry's start date.
     */
    data class Term(
        val name: String,
        val flowerSubtitle: String,
        val flowerQuote: String,
        val vegSubtitle: String,
        val vegQuote: String,
        /** 节气起始公历月（1-12），用于区间判定 */
        val startMonth: Int,
        val startDay: Int,
    )

    // 24 节气粗粒度，按起始日排序；判定时取最后一个 start ≤ 今日的条目
    private val terms = listOf(
        Term("小寒", "晨记花信", "冬晨霜，第一巡只看托盘有无滞水。", "浇灌便签", "室温十六上补喷加湿，勿直吹叶。", 1, 5),
        Term("大寒", "晨记花信", "寒气重，清晨推迟浇，土温回升再浇。", "浇灌便签", "晨练后顺手擦玻璃透光，省一回灯。", 1, 20),
        Term("立春", "晨记花信", "日长起，晨浇跟日出同步，午后不浇。", "浇灌便签", "手绘浇水日历标记今日已巡。", 2, 4),
        Term("雨水", "晨记花信", "雨频时，晨间只松土看干湿度。", "浇灌便签", "育苗盘底纸渗干再补，莫养青苔。", 2, 19),
        Term("惊蛰", "晨记花信", "虫动早，晨露未干先巡检叶背。", "浇灌便签", "浇晨提醒册新增防虫待办。", 3, 6),
        Term("春分", "晨记花信", "半天光，早晚浇，中午只喷雾。", "浇灌便签", "扦插苗晨喷一次，傍晚会再巡。", 3, 21),
        Term("清明", "晨记花信", "雨丝细，雨后晨光最宜深浇。", "浇灌便签", "瓜豆点喷后覆膜，午间揭一端。", 4, 5),
        Term("谷雨", "晨记花信", "雨足谷，浇频升但忌浸盆。", "浇灌便签", "生菜与豌豆晨采，午后追肥。", 4, 20),
        Term("立夏", "晨记花信", "热初起，五更浇透，日晡只看土。", "浇灌便签", "多肉挪半阴，晨浇改周浇。", 5, 6),
        Term("小满", "晨记花信", "水得时，晨雾喷叶，半小时内吹干。", "浇灌便签", "爬藤晨绑，防午间蒸干茎。", 5, 21),
        Term("芒种", "晨记花信", "梅雨至，雨停即通风，晨巡防闷根。", "浇灌便签", "连阴雨期缓释肥停用。", 6, 6),
        Term("夏至", "晨记花信", "昼最长，清晨六点到七点为金档浇时。", "浇灌便签", "傍晚二巡只看不浇。", 6, 21),
        Term("小暑", "晨记花信", "热风早，清晨一壶水，傍晚补喷雾。", "浇灌便签", "香草掐顶留晨剪字迹。", 7, 7),
        Term("大暑", "晨记花信", "蒸腾猛，晨浇定额，忌大水漫灌。", "浇灌便签", "瓜果摸软补摘，省一条提醒。", 7, 23),
        Term("立秋", "晨记花信", "凉风起，浇次略降，朝露湿叶轻拭。", "浇灌便签", "秋菊苗晨施肥一次。", 8, 8),
        Term("处暑", "晨记花信", "夜凉快，晨浇回归常频，减氮。", "浇灌便签", "结球菜高畦，晨巡沟干。", 8, 23),
        Term("白露", "晨记花信", "白露凉，香花晨浇，晚不浇。", "浇灌便签", "植磷钾促芽，记浇晨笔迹。", 9, 8),
        Term("秋分", "晨记花信", "半收半播，早晨收果，下午播籽。", "浇灌便签", "球根晨晾晚藏。", 9, 23),
        Term("寒露", "晨记花信", "露寒重，娇花入室，晨浇改两周一次。", "浇灌便签", "菠菜种子晨播覆薄土。", 10, 8),
        Term("霜降", "晨记花信", "霜刀近，清晨撤浇，改喷雾补湿。", "浇灌便签", "冬储白菜堆晾，晨检腐烂。", 10, 23),
        Term("立冬", "晨记花信", "冬浇停大半，仅多肉刮土干才晨滴。", "浇灌便签", "保温棚晨开十分钟对流。", 11, 7),
        Term("小雪", "晨记花信", "天地闭，浇晨册改周计划，打卡即可。", "浇灌便签", "冬菜二周一浇透。", 11, 22),
        Term("大雪", "晨记花信", "寒色浓，补光早于浇，光照后土温稳再水。", "浇灌便签", "除雪即止浇。", 12, 7),
        Term("冬至", "晨记花信", "夜漫长，晨一本浇晨册盘点明年浇次。", "浇灌便签", "石斛类晨温床喷雾醒芽。", 12, 22)
    )

    /**
     * On March 10 the scan ends on 惊蛰 (3, 6), because 春分 (3, 21) fails the day test. On January
     * 1–4 nothing matches, so the result is the first entry.
     */
    fun currentTerm(): Term {
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so one is added to match startMonth's 1–12 range.
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // 取最后一个 start ≤ 今日的节气；都不满足时取第一条
        var current = terms.first()
        // The loop never breaks early, so any later match replaces an earlier one. This gives the
        // correct result only while the table stays sorted by start date.
        for (t in terms) {
            if (month > t.startMonth || (month == t.startMonth && day >= t.startDay)) {
                current = t
            }
        }
        return current
    }

    /**
     * The month comes from the clock, not from the term, so you get, for example, "3月 · 晨记花信" for
     * any term passed in March.
     */
    fun subtitleForFlower(term: Term): String {
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        return "${month}月 · ${term.flowerSubtitle}"
    }

    /**
     * Works like subtitleForFlower but uses the vegetable subtitle.
     */
    fun subtitleForVeg(term: Term): String {
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        return "${month}月 · ${term.vegSubtitle}"
    }
}
