package com.game.base.entity

/**
 *用户信息
 */
class UserInfo
