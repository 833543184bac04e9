/*
 * Runs the send-code and login calls on the IO dispatcher and returns them as Result values,
 * always sending the same package name. A response code that fails isSuccessV2Strict becomes an
 * ApiException with the server code and message, or a default message when the server message is
 * blank. Any other exception becomes an ApiException whose message comes from friendlyMessage.
 */
package com.example.androidemptyproject.ui.login

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.api.ApiException
import com.example.androidemptyproject.net.api.AuthApiService
import com.example.androidemptyproject.net.api.LoginData
import com.example.androidemptyproject.net.api.LoginReq
import com.example.androidemptyproject.net.api.SendCodeReq
import com.example.androidemptyproject.net.http.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 鉴权仓储：封装发送验证码和登录接口调用与结果映射。
 */
class AuthRepository {

    private val api = NetworkManager.createService(AuthApiService::class.java)

    suspend fun sendCode(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.sendCode(SendCodeReq(phone = phone, package_name = "com.example.gardendiary"))
            if (ApiConfig.isSuccessV2Strict(resp.code)) Unit
            else throw ApiException(resp.code, resp.message.ifBlank { "发送验证码失败" })
        }.recoverCatching {
            // Server errors pass through unchanged so callers keep the code, and recoverCatching
            // stores either throw as the failed Result.
            if (it is ApiException) throw it
            throw ApiException(friendlyMessage(it))
        }
    }

    suspend fun login(phone: String, code: String): Result<LoginData> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.login(
                LoginReq(phone = phone, code = code, package_name = "com.example.gardendiary")
            )
            // A success code with null data still fails, using the server message or the login
            // default.
            if (ApiConfig.isSuccessV2Strict(resp.code) && resp.data != null) resp.data
            else throw ApiException(resp.code, resp.message.ifBlank { "登录失败" })
        }.recoverCatching {
            if (it is ApiException) throw it
            throw ApiException(friendlyMessage(it))
        }
    }

    /**
     * 将底层网络异常转换成可读提示。
     */
    private fun friendlyMessage(e: Throwable): String {
        val raw = e.message?.takeIf { it.isNotBlank() } ?: return "网络请求失败"
        // Checks run in order, case-insensitively, and the first match wins. A message matching
        // none is returned as is, so "Connection reset" stays unchanged.
        return when {
            raw.contains("argument type mismatch", ignoreCase = true) -> "请求参数类型错误"
            raw.contains("connect timed out", ignoreCase = true) -> "网络连接超时"
            raw.contains("Failed to connect", ignoreCase = true) -> "网络连接失败"
            raw.contains("Unable to resolve host", ignoreCase = true) -> "无法解析服务器地址"
            raw.contains("JSON", ignoreCase = true) -> "服务器返回数据异常"
            else -> raw
        }
    }
}
