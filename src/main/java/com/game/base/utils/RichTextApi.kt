/*
 * Pairs each agreement page's display title with the type string that AgreeActivity passes in its
 * URL and bundle.
 */
package com.game.base.utils

/**
 *富文本标题与类型
 */

enum class RichTextApi(val title: String, val type: String) {
    AGREEMENT_YHXY("用户协议", "yhxy_xiaoquan"),
    AGREEMENT_YSZC("隐私协议", "yszc_xiaoquan"),
    AGREEMENT_MZSM("免责声明", "mzsm_xiaoquan"),
}
