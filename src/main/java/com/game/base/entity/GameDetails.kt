package com.game.base.entity

/**
 *游戏详情
 */
class GameDetails
