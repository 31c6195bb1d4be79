/*
 * Typed properties over the default SPUtils store. isReadAgree has three states: assigning null
 * removes the key, so "not yet answered" stays distinct from false.
 */
package com.game.base.app

import com.blankj.utilcode.util.SPUtils

/**
 *本地保存的用户数据
 */
object SPSConstance {

    /**
     * Looked up on every access, so each property reads and writes the store directly with no
     * cached copy.
     */
    private val sp: SPUtils
        get() = SPUtils.getInstance()

    /**登录用户ID, 未登录为空*/
    var uid: String
        get() = sp.getString("uid")
        set(value) = sp.put("uid", value)

    /**设备ID*/
    var deviceId: String?
        get() = sp.getString("deviceId", null)
        set(value) = sp.put("deviceId", value)

    /**是否已同意APP协议, 未选择时为 null*/
    var isReadAgree: Boolean?
        get() = if (sp.contains("isReadAgree")) sp.getBoolean("isReadAgree") else null
        set(value) = if (value == null) sp.remove("isReadAgree") else sp.put("isReadAgree", value)
}
