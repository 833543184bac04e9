package com.example.androidemptyproject.net.api

/**
 * 服务端统一包装 `{code, message, data}`；成功与否由 [ApiConfig.isSuccessV2Strict] 判定。
 *
 * Every parameter has a default, so Gson builds it through the no-arg constructor and a field the
 * server leaves out keeps its default (message "" rather than null).
 */
data class ApiResponse<T>(
    val code: Int = 0,
    val message: String = "",
    val data: T? = null,
)
