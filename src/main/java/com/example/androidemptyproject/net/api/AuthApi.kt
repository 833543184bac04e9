package com.example.androidemptyproject.net.api

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 登录接口：发送短信验证码、验证码登录。成功码为 1（[ApiConfig.isSuccessV2Strict]）。
 */
interface AuthApiService {

    /** data is not used; only code and message are read. */
    @POST("auth/sendCode")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<Any>

    @POST("auth/login")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData>
}

/** The snake_case property name is the JSON key the server expects. */
data class SendCodeReq(
    val phone: String,
    val package_name: String,
)

data class LoginReq(
    val phone: String,
    val code: String,
    val package_name: String,
)

/** 登录成功返回：令牌与用户资料，LoginActivity 据此写入 UserPrefs。 */
data class LoginData(
    val token: String,
    val phone: String,
    val nickname: String,
    val avatar: String?,
)
