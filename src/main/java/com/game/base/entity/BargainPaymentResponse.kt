package com.game.base.entity

import com.game.base.http.HttpResponseData

/**
 *购买游戏返回
 */
class BargainPaymentResponse : HttpResponseData()
