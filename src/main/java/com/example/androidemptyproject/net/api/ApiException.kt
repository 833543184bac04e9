package com.example.androidemptyproject.net.api

/**
 * 接口失败：服务端业务码非成功时带上 [code]；本地网络或解析错误用 [CODE_LOCAL]。
 */
class ApiException(val code: Int, message: String) : Exception(message) {

    constructor(message: String) : this(CODE_LOCAL, message)

    companion object {
        /** No server code: the request failed before a business code came back. */
        const val CODE_LOCAL = -1
    }
}
