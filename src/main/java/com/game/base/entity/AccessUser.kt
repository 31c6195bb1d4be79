package com.game.base.entity

/**
 *登录结果: 用户ID与用户资料
 */
class AccessUser(
    val uid: String?,
    val userInfo: UserInfo?,
    val userMine: UserMine?
)
