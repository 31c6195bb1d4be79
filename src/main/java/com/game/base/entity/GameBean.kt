package com.game.base.entity

/**
 *游戏列表项
 */
class GameBean
