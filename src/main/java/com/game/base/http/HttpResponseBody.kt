/*
 * Request outcome passed to the UI: a START, SUCCESS or FAILURE status, with optional data or
 * error.
 */
package com.game.base.http

/**
 *请求状态
 */
enum class Status {
    START,
    SUCCESS,
    FAILURE,
}

/**
 *界面接收的请求结果: 状态、数据与失败原因
 */
class HttpResponseBody<T>(
    val status: Status,
    val data: T? = null,
    val error: Throwable? = null
)
