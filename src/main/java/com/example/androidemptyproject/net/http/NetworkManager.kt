package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.net.api.ApiConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 统一创建 Retrofit 接口：Gson 解析，OkHttp 发送，每个请求经 [CommonHeaderInterceptor] 加公共头。
 *
 * The base URL is [ApiConfig.BASE_URL] unless the JVM system property [BASE_URL_PROPERTY] names
 * another one (the local stand-in server in runs and tests). It is read on every createService
 * call, so a service made after the property changes talks to the new address. All services share
 * one OkHttpClient.
 */
object NetworkManager {

    /** System property that overrides the base URL; it must end with '/'. */
    const val BASE_URL_PROPERTY = "flower.api.baseUrl"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(CommonHeaderInterceptor())
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    fun <T> createService(service: Class<T>): T {
        val baseUrl = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: ApiConfig.BASE_URL
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
    }
}
