/*
 * Lists the categories of problem details, each paired with a Chinese display title.
 */
package com.game.base.utils

/**
 *问题详情分类
 */

enum class ProblemDetailsAction(val title: String) {
    PLATFORM("平台问题"),
    GAME("游戏问题"),
    TRANSACTION("交易问题"),
    CURRENCY("货币问题"),
    MEMBER("会员问题"),
    PLAY("下载试玩赚积分答疑"),
    AWARD("奖励明细"),
    EVENT("活动详情"),
}
