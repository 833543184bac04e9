package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 一天在签到弹窗里的一格：星期、日期（月/日）、当天是否已签到、是否为今天。
 */
data class CheckInDayUi(
    val weekLabel: String,
    val labelDate: String,
    val checked: Boolean,
    val isToday: Boolean,
)

/**
 * 功能开关与每日签到（SharedPreferences）。DiaryApp 启动时调用 init。
 * 日期一律按设备时区的自然日计，存为 yyyy-MM-dd。
 */
object FeaturePrefs {
    private const val FILE = "feature_prefs"
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"
    private const val KEY_SOLAR_DISMISSED = "solar_card_dismissed"
    private const val KEY_LAST_CHECK_IN = "last_check_in_day"
    private const val KEY_STREAK = "check_in_streak"
    private const val KEY_CHECK_IN_DAYS = "check_in_days"

    private val WEEK_LABELS = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    fun isPrivacyAgreed(): Boolean = prefs.getBoolean(KEY_PRIVACY_AGREED, false)

    fun setPrivacyAgreed() {
        prefs.edit().putBoolean(KEY_PRIVACY_AGREED, true).apply()
    }

    /** The solar-term card stays hidden from then on. */
    fun dismissSolarCard() {
        prefs.edit().putBoolean(KEY_SOLAR_DISMISSED, true).apply()
    }

    fun isSolarCardDismissed(): Boolean = prefs.getBoolean(KEY_SOLAR_DISMISSED, false)

    /**
     * The stored streak while it is still alive, that is while the last check-in was today or
     * yesterday; 0 once a day has been missed.
     */
    fun getCheckInStreak(): Int {
        val last = prefs.getString(KEY_LAST_CHECK_IN, null)
        return if (last == dayKey(0) || last == dayKey(-1)) prefs.getInt(KEY_STREAK, 0) else 0
    }

    fun isCheckedInToday(): Boolean = prefs.getString(KEY_LAST_CHECK_IN, null) == dayKey(0)

    /**
     * Checks in for today and returns the new streak: one more than before when the last check-in
     * was yesterday, otherwise 1. A second call on the same day changes nothing and returns the
     * current streak.
     */
    fun performCheckIn(): Int {
        if (isCheckedInToday()) return getCheckInStreak()
        val today = dayKey(0)
        val streak = if (prefs.getString(KEY_LAST_CHECK_IN, null) == dayKey(-1)) {
            prefs.getInt(KEY_STREAK, 0) + 1
        } else {
            1
        }
        prefs.edit()
            .putString(KEY_LAST_CHECK_IN, today)
            .putInt(KEY_STREAK, streak)
            .putStringSet(KEY_CHECK_IN_DAYS, checkedDays() + today)
            .apply()
        return streak
    }

    /**
     * The last [days] days, oldest first, today last. Example: days = 7 on a Wednesday gives
     * Thursday of last week through today.
     */
    fun recentCheckInStatus(days: Int): List<CheckInDayUi> {
        val checked = checkedDays()
        return (days - 1 downTo 0).map { back ->
            val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -back) }
            CheckInDayUi(
                weekLabel = WEEK_LABELS[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY],
                labelDate = "${cal.get(Calendar.MONTH) + 1}/${cal.get(Calendar.DAY_OF_MONTH)}",
                checked = format(cal) in checked,
                isToday = back == 0,
            )
        }
    }

    /** A copy: the set SharedPreferences returns must not be changed. */
    private fun checkedDays(): Set<String> =
        prefs.getStringSet(KEY_CHECK_IN_DAYS, null)?.toSet() ?: emptySet()

    /** Today moved by [offsetDays] days, as yyyy-MM-dd. */
    private fun dayKey(offsetDays: Int): String =
        format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offsetDays) })

    private fun format(cal: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
}
