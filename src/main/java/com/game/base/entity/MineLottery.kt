package com.game.base.entity

/**
 *抽奖记录
 */
class MineLottery
