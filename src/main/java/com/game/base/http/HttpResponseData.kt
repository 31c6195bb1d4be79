/*
 * Envelope for server replies. code and message live in the base class. The three subclasses
 * differ only in whether data is one object, a list or a map, and all three default to null.
 */
package com.game.base.http

/**
 *服务器返回: {"code":…, "message":…, "data":…}, code 1 为成功
 */
open class HttpResponseData {
    var code: Int = 0
    var message: String? = null
}

/** data 为单个对象*/
class HttpResponseDataT<T>(var data: T? = null) : HttpResponseData()

/** data 为列表*/
class HttpResponseDataE<E>(var data: List<E>? = null) : HttpResponseData()

/** data 为键值对*/
class HttpResponseDataM<K, V>(var data: Map<K, V>? = null) : HttpResponseData()
