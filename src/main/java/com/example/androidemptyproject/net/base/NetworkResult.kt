package com.example.androidemptyproject.net.base

/**
 * 网络请求结果：只有成功与失败两种。
 *
 * Callers match it with `when` and no `else`, so a third subclass would break them.
 */
sealed class NetworkResult<out T> {

    data class Success<out T>(val data: T) : NetworkResult<T>()

    /** message is already readable text, ready for a toast. */
    data class Failure(val message: String) : NetworkResult<Nothing>()
}
