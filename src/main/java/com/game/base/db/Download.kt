/*
 * Event that pairs a download record with whether that record was updated or deleted.
 */
package com.game.base.db

/**
 *下载事件, 在 FlowBusUtils 上以 Download::class.java 发送
 */
class Download(val action: Action, val gameDownload: GameDownload) {
    enum class Action {
        ACTION_UPDATE,
        ACTION_DELETE,
    }
}
