package com.game.base.entity

/**
 *收货地址
 */
class UserAddress
