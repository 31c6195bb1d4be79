package com.game.base.entity

import com.game.base.http.HttpResponseData

/**
 *领取福利返回
 */
class WelfareGiftGetResponse : HttpResponseData()
