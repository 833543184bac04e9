/*
 * Rebuilds each OkHttp request with fixed User-Agent and package headers, adds a bearer
 * Authorization header when a non-empty token is stored, then passes the request down the chain.
 */
package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 为每个请求统一注入：
 * - `User-Agent`：沿用 [ApiConfig.USER_AGENT_DEFAULT]
 * - `X-Package-Name`：声明业务包名
 * - `Authorization: Bearer <token>`：仅在有 token 时携带
 */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder =
            chain.request().newBuilder()
                .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)
                .header(ApiConfig.HEADER_PACKAGE_NAME, "com.example.bloomapp")
        // header() replaces existing values, so with no token or an empty one, any Authorization
        // header the request already has is kept.
        UserPrefs.getAccessToken()?.let { token ->
            if (token.isNotEmpty()) {
                builder.header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.BEARER_PREFIX + token)
            }
        }
        return chain.proceed(builder.build())
    }
}
