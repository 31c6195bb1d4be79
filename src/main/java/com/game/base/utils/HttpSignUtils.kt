/*
 * Signs request parameters by joining the non-empty values in the order given, appending the
 * current time in milliseconds and one of two keys, and taking the lowercase MD5 hex. The time and
 * signature come back either as a map or as a query fragment, and the server can only recompute
 * the signature if it receives the same time.
 */
package com.game.base.utils

import com.blankj.utilcode.util.EncryptUtils

/**
 *网络请求参数签名
 */

object HttpSignUtils {

    /**签名密钥1*/
    private const val key1: String = "YOUR_SIGN_KEY_1"

    /**签名密钥2*/
    private const val key2: String = "YOUR_SIGN_KEY_2"

    /** md5签名: 拼接非空参数、时间戳与密钥*/
    private fun httpSign(
        data: Array<out String>,
        key: String
    ): Map<String, String> {
        val time = System.currentTimeMillis().toString()
        val builder = StringBuilder()
        for (datum in data) {
            if (!datum.isNullOrEmpty()) {
                builder.append(datum)
            }
        }
        // Example: data ("a", "", "b"), time 1000 and key K hash the string "ab1000K".
        val sign = EncryptUtils.encryptMD5ToString("$builder$time$key").lowercase()
        val map = mutableMapOf<String, String>()
        map["t"] = time
        map["sign"] = sign
        return map

    }

    /**获取签名后的map数组*/
    fun httpSignMap1(vararg data: String): Map<String, String> {
        return httpSign(data, key1)
    }

    /**获取签名后的map数组*/
    fun httpSignMap2(vararg data: String): Map<String, String> {
        return httpSign(data, key2)
    }

    /**获取签名后的拼接字符串*/
    fun httpSignLink1(vararg data: String): String {
        val map = httpSign(data, key1)
        // mutableMapOf keeps insertion order, so this yields "&t=<time>&sign=<md5>", with a
        // leading ampersand.
        return map.entries.fold("") { acc, (k, v) ->
            "$acc&$k=$v"
        }
    }

    /**获取签名后的拼接字符串*/
    fun httpSignLink2(vararg data: String): String {
        val map = httpSign(data, key2)
        return map.entries.fold("") { acc, (k, v) ->
            "$acc&$k=$v"
        }
    }

}
