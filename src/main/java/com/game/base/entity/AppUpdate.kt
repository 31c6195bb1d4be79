package com.game.base.entity

/**
 *应用升级信息
 */
class AppUpdate
