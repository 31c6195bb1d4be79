/*
 * Manages up to three concurrent game APK downloads with RxHttp, stores each game's state in a
 * database row, and announces every change through FlowBusUtils as a Download event. The companion
 * holds the shared state: the DAO, the APK directory, and a map from gameId to live Disposable.
 * That map is both the count of running downloads and the marker of which rows really have a
 * request behind them. download loads or inserts the row, then its Rx chain moves the status
 * through -1, 0, and then 2/4 or 3, adding and removing the map entry along the way. update
 * matches rows against files on disk and against installed packages; initData first pauses
 * orphaned running rows and then calls update.
 */
package com.game.base.manage

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.game.base.app.OwnerApplication
import com.game.base.db.Download
import com.game.base.db.GameDownload
import com.game.base.http.getMsg
import com.game.base.utils.FlowBusUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import rxhttp.RxHttp

//downStatus: -1 等待, 0 下载中, 1 暂停, 2 已下载, 3 失败, 4 已安装
class DownloadManager {

    companion object {

        /**
         * Lazy, so the database is only touched on first use.
         */
        private val mDao by lazy { OwnerApplication.appDatabase.gameDownloadDao() }

        /**
         * Keyed by gameId. An entry is added in doOnSubscribe and removed through dispose(gameId)
         * on error, completion, stop or delete.
         */
        private val mDisposable = HashMap<String, Disposable>()

        private val INSTANCE = AtomicReference<DownloadManager>()

        /**
         * A getter, so the directory is looked up again on every access rather than cached.
         */
        private val mDirectoryApk: File
            get() = getDiskCacheDirectoryGame(OwnerApplication.application)

        /**
         * A lock-free singleton: if two threads race, compareAndSet lets only the first stored
         * instance win, and the other loops and returns it.
         */
        fun getInstance(): DownloadManager {
            while (true) {
                val instance = INSTANCE.get()
                if (instance != null) {
                    return instance
                }
                val building = DownloadManager()
                if (INSTANCE.compareAndSet(null, building)) return building
            }
        }

    }

    /**
     * A row left at -1 or 0 with no live Disposable (for example after a process restart) has nothing
     * downloading it, so it is shown as paused (1) and can be resumed.
     */
    fun initData() {
        mDao.loadAll()?.filter {
            (it.downStatus == 0 || it.downStatus == -1) && mDisposable[it.gameId] == null
        }?.forEach {
            it.downStatus = 1
            mDao.update(it)
        }
        update()
    }

    fun update() {
        val all = mDao.loadAll()
        // When listFiles returns null, the first pass below gets null from firstOrNull for every
        // row, so every row is deleted; the second pass is then skipped.
        val filenames = mDirectoryApk.listFiles()?.map { it.name }?.toMutableList()

        //通知删除文件
        all?.forEach { data ->
            filenames?.firstOrNull { file ->
                data.fileName == file
            } ?: run {
                // A row whose fileName matches no file in the directory is dropped, and a DELETE
                // event carrying only the gameId is posted.
                mDao.delete(data.gameId)
                FlowBusUtils.post(Download::class.java, Download(Download.Action.ACTION_DELETE, GameDownload().apply {
                    gameId = data.gameId
                }))
            }
        }
        //删除文件
        filenames?.forEach { file ->
            all?.firstOrNull { data ->
                file == data.fileName
            } ?: run {
                // A file with no matching row's fileName is removed from disk. This pass is what
                // clears the files left behind by deleteDownload.
                deleteFile("${mDirectoryApk.path}/$file")
            }
        }

        //Downloaded -> Installed
        all.filter {
            // Rows are read from the list loaded at the start, and the package name comes from
            // parsing the APK at localPath.
            it.downStatus == 2
        }.filter { data ->
            AppUtils.isAppInstalled(AppUtils.getApkInfo(data.localPath)?.packageName)
        }.forEach {
            it.downStatus = 4
            mDao.update(it)
            FlowBusUtils.post(Download::class.java, Download(Download.Action.ACTION_UPDATE, it))
        }

        //Installed -> Downloaded
        all.filter {
            // The reverse of the pass above: an uninstalled app sends a status 4 row back to 2, so
            // it can be installed again.
            it.downStatus == 4
        }.filter { data ->
            !AppUtils.isAppInstalled(AppUtils.getApkInfo(data.localPath)?.packageName)
        }.forEach {
            it.downStatus = 2
            mDao.update(it)
            FlowBusUtils.post(Download::class.java, Download(Download.Action.ACTION_UPDATE, it))
        }

    }

    /**
     * Only logs each row's package name and install state; nothing is changed.
     */
    fun test() {
        mDao.loadAll().forEach {
            val packageName = AppUtils.getApkInfo(it.localPath)?.packageName
            LogUtils.e("===$packageName===${AppUtils.isAppInstalled(packageName)}")
        }
    }

    //下载
    fun download(gameId: String, gameName: String, gameIcon: String, downPath: String) {
        // The map size counts live downloads, so a fourth concurrent request is refused with a
        // toast.
        if (mDisposable.size == 3) {
            ToastUtils.showShort("最多同时支持下载3款游戏，请等待下载完成！")
            return
        }
        // A download already running for this gameId is ignored.
        if (mDisposable[gameId] != null) return
        if (!RegexUtils.isURL(downPath)) {
            ToastUtils.showShort("下载地址错误！")
            return
        }
        val fileName: String
        // The name is the MD5 of gameId plus the last path segment, then that segment's extension:
        // gameId "7" with ".../a.apk" gives MD5("7a.apk") + ".apk". With no "." in the segment
        // lastIndexOf is -1 and substring throws, which lands in the catch.
        try {
            fileName = "${EncryptUtils.encryptMD5ToString(
                "$gameId${
                    downPath.substring(
                        downPath.lastIndexOf("/") + 1,
                        downPath.length
                    )
                }"
            )}${downPath.substring(downPath.lastIndexOf("/") + 1).let { it.substring(it.lastIndexOf(".")) }}"
        } catch (e: Exception) {
            ToastUtils.showShort("下载地址错误！")
            return
        }
        val localPath = "${mDirectoryApk.path}/$fileName"
        // An existing row keeps its stored fields; the request below still writes to the localPath
        // computed just above.
        var gameDownload = mDao.selectGameDownloadByGameID(gameId)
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
                downStatus = -1
            }
            mDao.insert(gameDownload!!)
        }
        // Only status 2 returns here; rows at 1, 3 or 4 start a new request.
        if (gameDownload!!.downStatus == 2) return//已下载
        // asAppendDownload appends to any partial file at localPath, so a paused download
        // continues from the bytes already saved. Progress callbacks run on the main thread.
        RxHttp.get(downPath)
            .asAppendDownload(localPath, AndroidSchedulers.mainThread()) {
                // Each progress tick re-reads the row, stores the sizes and percentage, sets
                // status 0 and posts UPDATE.
                mDao.selectGameDownloadByGameID(gameId).apply {
                    fileSize = it.totalSize
                    currentSize = it.currentSize
                    progress = it.progress
                    downStatus = 0
                }.let {
                    mDao.update(it)
                    FlowBusUtils.post(Download::class.java, Download(Download.Action.ACTION_UPDATE, it))
                }
            }
            .doOnSubscribe {
                // Runs before any bytes arrive. It marks the row waiting and registers the
                // Disposable, so the limit and duplicate checks count this download at once.
                mDao.selectGameDownloadByGameID(gameId).apply {
                    downStatus = -1
                }.let {
                    mDao.update(it)
                    FlowBusUtils.post(Download::class.java, Download(Download.Action.ACTION_UPDATE, it))
                }
                mDisposable[gameId] = it
            }
            .doOnNext {
                // onNext delivers the finished file's path; the row becomes 4 if that APK's
                // package is already installed, else 2.
                AppUtils.getApkInfo(it)?.packageName.let {
                    mDao.selectGameDownloadByGameID(gameId).apply {
                        downStatus =
                            if (AppUtils.isAppInstalled(it)) 4 else 2
                    }.let {
                        mDao.update(it)
                        FlowBusUtils.post(Download::class.java, Download(Download.Action.ACTION_UPDATE, it))
                    }
                }
            }
            .doOnError {
                // Shows the error text, frees the slot in the map and marks the row failed (3).
                ToastUtils.showShort(getMsg(it))
                dispose(gameId)
                mDao.selectGameDownloadByGameID(gameId).apply {
                    downStatus = 3
                }.let {
                    mDao.update(it)
                    FlowBusUtils.post(Download::class.java, Download(Download.Action.ACTION_UPDATE, it))
                }
            }
            .doOnComplete {
                // Completion only frees the slot; the final status was already written in
                // doOnNext.
                dispose(gameId)
            }
            // 失败已在 doOnError 中处理
            .subscribe({}, {})
    }

    //停止下载
    fun stopDownload(gameId: String) {
        // Cancels the request and marks the row paused (1); a later download call resumes it by
        // appending.
        dispose(gameId)
        mDao.selectGameDownloadByGameID(gameId).apply {
            downStatus = 1
        }.let {
            mDao.update(it)
            FlowBusUtils.post(Download::class.java, Download(Download.Action.ACTION_UPDATE, it))
        }
    }

    /**
     * For a gameId with no entry, both calls do nothing.
     */
    private fun dispose(gameId: String) {
        mDisposable[gameId]?.dispose()
        mDisposable.remove(gameId)
    }

    fun dispose() {
        //dispose(key) removes from the map, so iterate over a copy
        mDisposable.keys.toList().forEach {
            dispose(it)
        }
        // The map is empty now, so every row still at -1 or 0 becomes paused.
        initData()
    }

    //删除下载记录
    fun deleteDownload(gameId: String) {
        // Removes the row but not the APK file on disk.
        dispose(gameId)
        mDao.delete(gameId)
        FlowBusUtils.post(Download::class.java, Download(Download.Action.ACTION_DELETE, GameDownload().apply {
            this.gameId = gameId
        }))
    }

    fun deleteDownload(gameIds: List<String>) {
        gameIds.forEach {
            deleteDownload(it)
        }
    }

    /**
     * A missing file is thrown on purpose so it is logged. The expression yields delete()'s
     * Boolean on success and Unit from the catch.
     */
    fun deleteFile(localPath: String) = try {
        val file = File(localPath)
        if (!file.exists()) throw Exception()
        file.delete()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    fun deleteFile(localPaths: List<String>) {
        localPaths.forEach {
            deleteFile(it)
        }
    }

}
