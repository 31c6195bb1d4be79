package com.game.base.entity

/**
 *商品详情
 */
class MallDetails
