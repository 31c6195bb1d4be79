package com.game.base.entity

/**
 *交易记录
 */
class BargainRecord
