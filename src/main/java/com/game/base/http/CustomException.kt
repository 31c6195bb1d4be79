/*
 * Maps failures to user-facing text. An IOException always gets the fixed network hint, and any
 * other throwable, CustomException included, gives its own message, which may be null.
 */
package com.game.base.http

import java.io.IOException

/**
 *服务器返回失败 code 时抛出
 */
class CustomException(val code: String, message: String?) : Exception(message)

/**
 *给用户看的错误信息
 */
fun getMsg(throwable: Throwable): String? = when (throwable) {
    is CustomException -> throwable.message
    is IOException -> "网络连接失败，请检查网络后重试"
    else -> throwable.message
}

/**
 * Needs a separate JVM name because it would otherwise clash with getMsg(Throwable).
 */
@JvmName("getMsgOf")
fun Throwable.getMsg(): String? = getMsg(this)
