package com.example.androidemptyproject.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录用户信息（SharedPreferences）。DiaryApp 启动时调用 init；登录页登录成功后 saveLogin，
 * 退出登录时 clear。
 */
object UserPrefs {
    private const val FILE = "user_prefs"
    private const val KEY_TOKEN = "access_token"
    private const val KEY_PHONE = "phone"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AVATAR = "avatar"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    fun saveLogin(token: String, phone: String, nickname: String, avatar: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_PHONE, phone)
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_AVATAR, avatar)
            .apply()
    }

    /** Null until a login is saved, and again after clear. */
    fun getAccessToken(): String? = prefs.getString(KEY_TOKEN, null)

    /** Logged in means a non-empty token is stored. */
    val isLoggedIn: Boolean
        get() = !getAccessToken().isNullOrEmpty()

    val nickname: String
        get() = prefs.getString(KEY_NICKNAME, null).orEmpty()

    val userPhone: String
        get() = prefs.getString(KEY_PHONE, null).orEmpty()

    val avatar: String?
        get() = prefs.getString(KEY_AVATAR, null)

    /**
     * Keeps the first 3 and last 4 digits, e.g. 13812345678 becomes 138****5678. A number shorter
     * than 7 characters is returned unchanged.
     */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)

    fun clear() {
        prefs.edit().clear().apply()
    }
}
