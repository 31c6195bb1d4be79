/*
 * Runs the same pre-download steps as DownloadManager.download, keeping its state in a companion:
 * a CAS-built singleton, the DAO, a gameId-to-coroutine Job map and the APK directory. download
 * refuses the request when three entries are held, when the gameId is already present or when the
 * URL is invalid. It then derives an MD5-based file name, inserts a waiting (-1) row if none
 * exists, and returns when the row is already downloaded (2).
 */
package com.game.base.manage

import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.game.base.app.OwnerApplication
import com.game.base.db.GameDownload

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job

class FileDownload {

    companion object {
        private val INSTANCE = AtomicReference<FileDownload>()
        fun getInstance(): FileDownload {
            while (true) {
                val instance = INSTANCE.get()
                if (instance != null) {
                    return instance
                }
                val building = FileDownload()
                if (INSTANCE.compareAndSet(null, building)) return building
            }
        }

        private val mGameDownloadDao by lazy { OwnerApplication.appDatabase.gameDownloadDao() }
        /**
         * Keyed by gameId; its size and keys drive the limit and duplicate checks in download.
         */
        private val mJobMap = HashMap<String, Job>()

        private val mDirectoryApk: File
            get() = getDiskCacheDirectoryGame(OwnerApplication.application)
    }

    fun download(gameId: String,
                 gameName: String,
                 gameIcon: String,
                 downPath: String) {

        if (mJobMap.size == 3){
            ToastUtils.showShort("最多同时支持下载3款游戏，请等待下载完成！")
            return
        }
        if (mJobMap[gameId] != null) return
        if (!RegexUtils.isURL(downPath)) {
            ToastUtils.showShort("下载地址错误！")
            return
        }
        val fileName: String
        try {
            // The extension is cut at the last "." of the whole downPath. For gameId "7" and
            // ".../x/a.apk" this gives MD5("7a.apk") + ".apk". A path with no "." makes substring
            // throw, which lands in the catch.
            fileName =
                "${EncryptUtils.encryptMD5ToString("$gameId${downPath.substring(downPath.lastIndexOf("/") + 1, downPath.length)}")}${downPath.substring(downPath.lastIndexOf("."), downPath.length)}"
        } catch (e: Exception) {
            ToastUtils.showShort("下载地址错误！")
            return
        }
        val localPath = "${mDirectoryApk.path}/$fileName"
        // An existing row is reused unchanged; only a missing one gets inserted.
        var gameDownload = mGameDownloadDao.selectGameDownloadByGameID(gameId)
        gameDownload ?: run {
            gameDownload = GameDownload().apply {
                this.gameId = gameId
                this.gameName = gameName
                this.gameIcon = gameIcon
                this.fileName = fileName
                this.downPath = downPath
                this.localPath = localPath
                fileSize = 0L
                currentSize = 0L
                progress = 0
                downStatus = -1//等待
            }
            mGameDownloadDao.insert(gameDownload!!)
        }
        if (gameDownload!!.downStatus == 2) return//已下载

    }

}
