/*
 * Holds the fixed network settings: base URLs chosen by build type, the business codes counted as
 * success under strict and lenient checks, header names and values, and timeouts in seconds.
 */
package com.example.androidemptyproject.net.api

/**
 * 接口基础配置集中定义：基础地址、业务码、请求头与超时。
 */
object ApiConfig {

    /** 基础地址。 */
    const val BASE_URL = "https://api.flowerapp.example/api/"

    /** 生产环境基础地址。 */
    const val RELEASE_BASE_URL = "https://api.flowerapp.example/api/"

    /** 调试环境基础地址；与生产相同。 */
    const val DEBUG_BASE_URL = "https://api.flowerapp.example/api/"

    /** 业务成功码 0。 */
    const val CODE_SUCCESS = 0

    /** 业务成功码 1，严格判定时只认此值。 */
    const val CODE_SUCCESS_V2 = 1

    /** 同样视为成功的业务码 200。 */
    const val CODE_HTTP_OK = 200

    /** 业务码 1 表示成功（强约束版）。 */
    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2

    /**
     * 宽松版成功判定：接受 0 / 1 / 200 任一。
     */
    fun isSuccessV2(code: Int?): Boolean =
        when (code) {
            // Any of 0, 1 or 200 passes, so a code of 0 succeeds here but fails isSuccessV2Strict;
            // null and all other values give false.
            CODE_SUCCESS, CODE_SUCCESS_V2, CODE_HTTP_OK -> true
            else -> false
        }

    /**
     * 按构建类型挑选 BaseUrl。
     */
    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    // ---------- HTTP 头 ----------

    /** 业务请求头中要携带的包名标识。 */
    const val HEADER_PACKAGE_NAME = "X-Package-Name"

    /** 登录后需要携带的 Bearer Token 头名。 */
    const val HEADER_AUTHORIZATION = "Authorization"

    /**
     * Ends in a space, so prefix plus token gives a value like "Bearer abc".
     */
    const val BEARER_PREFIX = "Bearer "

    /** User-Agent 头名。 */
    const val HEADER_USER_AGENT = "User-Agent"

    const val USER_AGENT_DEFAULT =
        "AndroidEmptyProject/1.0 (com.example.bloomapp; Android)"

    // ---------- 网络超时 ----------

    const val CALL_TIMEOUT_SECONDS = 30L
    const val CONNECT_TIMEOUT_SECONDS = 10L
    const val READ_TIMEOUT_SECONDS = 15L
    const val WRITE_TIMEOUT_SECONDS = 15L
}
