package com.game.base.entity

/**
 *我的页面信息
 */
class UserMine
