/*
 * Tests DownloadManager end to end against a local server that serves a 1 MiB patterned file.
 * State is read back through the Room DAO and through the Download events posted on FlowBusUtils.
 * Downloads finish asynchronously, so waitFor polls the database while draining the main looper
 * until a status code appears. onFirstProgress is a one-shot hook, run from the observer on the
 * first downloading event, that lets a test pause or dispose mid-transfer. Status numbers follow
 * the codes on GameDownload.
 */
package com.game.base.manage

import android.os.Looper
import androidx.lifecycle.Observer
import com.game.base.StandIn
import com.game.base.app.OwnerApplication
import com.game.base.db.Download
import com.game.base.utils.FlowBusUtils
import com.game.box.main.mine.MineRichTextActivity
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {

    companion object {
        /**
         * 1 shl 20 is 1,048,576 bytes, and byte i is i*31 cut to 8 bits; for example byte 9 is
         * 279, which wraps to 23. The varying pattern lets a full comparison catch bytes written
         * at the wrong offset.
         */
        private val served = ByteArray(1 shl 20) { (it * 31).toByte() }
        private lateinit var standIn: StandIn

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // The file is written under target/served before StandIn starts, because that
            // directory is passed to the script to be served.
            val dir = File("target/served").apply { mkdirs() }
            File(dir, "game.apk").writeBytes(served)
            standIn = StandIn(dir)
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() = standIn.close()
    }

    private val manager = DownloadManager.getInstance()
    /**
     * A getter, so each access goes through OwnerApplication.appDatabase for the application of
     * the current test.
     */
    private val dao get() = OwnerApplication.appDatabase.gameDownloadDao()
    private val url get() = "${standIn.url}/game.apk"
    private val events = mutableListOf<Download>()

    /** 收到某个游戏的第一次进度时调用 */
    private var onFirstProgress: ((String) -> Unit)? = null

    @Before
    fun observe() {
        // The observer is tied to a fresh activity's lifecycle, and idle lets the subscription
        // take effect before any download starts.
        val owner = Robolectric.setupActivity(MineRichTextActivity::class.java)
        FlowBusUtils.observe(owner, Download::class.java, Observer<Download> {
            events.add(it)
            // also clears the hook before invoking it, so it runs once even when more progress
            // events follow.
            if (it.gameDownload.downStatus == 0) onFirstProgress?.also { onFirstProgress = null }?.invoke(it.gameDownload.gameId)
        })
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun toastText() = ShadowToast.getLatestToast()?.view?.findViewById<android.widget.TextView>(android.R.id.message)?.text

    private fun waitFor(gameId: String, status: Int) {
        // Up to 1000 checks about 10 ms apart, so roughly ten seconds in all. A missing row reads
        // as null and polling continues.
        repeat(1000) {
            idle()
            if (dao.selectGameDownloadByGameID(gameId)?.downStatus == status) return
            Thread.sleep(10)
        }
        fail("$gameId never reached $status")
    }

    @Test
    fun downloadPauseAndResume() {
        manager.download("g1", "星辰传说", "icon", url)
        // download stores the row with status -1 before returning, ahead of any network work.
        assertEquals(-1, dao.selectGameDownloadByGameID("g1").downStatus)
        waitFor("g1", 2)
        assertTrue(events.any { it.action == Download.Action.ACTION_UPDATE && it.gameDownload.downStatus == 0 })
        // The finished row's localPath must hold exactly the served bytes.
        assertArrayEquals(served, File(dao.selectGameDownloadByGameID("g1").localPath).readBytes())
        // 已下载的不再下载
        events.clear()
        manager.download("g1", "星辰传说", "icon", url)
        idle()
        assertTrue(events.isEmpty())

        // 第一次进度时暂停, 之后从已有的部分 (至多一半) 续传
        onFirstProgress = { manager.stopDownload(it) }
        manager.download("g2", "剑影江湖", "icon", url)
        waitFor("g2", 1)
        // The sleep and the second waitFor confirm that paused holds, and is not overwritten by
        // late progress from the stopped transfer.
        Thread.sleep(300)
        waitFor("g2", 1)
        val file = File(dao.selectGameDownloadByGameID("g2").localPath)
        // Keeping at most half, for example 524,288 of the 1,048,576 bytes when more had arrived,
        // forces the resume to start from a known offset.
        val kept = minOf(file.length(), served.size / 2L)
        RandomAccessFile(file, "rw").use { it.setLength(kept) }
        events.clear()
        manager.download("g2", "剑影江湖", "icon", url)
        waitFor("g2", 2)
        // The first progress after resuming must already exceed the kept length, which shows the
        // transfer continued rather than restarting at zero; the byte comparison then checks the
        // joined file.
        assertTrue(events.first { it.gameDownload.downStatus == 0 }.gameDownload.currentSize > kept)
        assertArrayEquals(served, file.readBytes())
    }

    @Test
    fun refusalsAndFailures() {
        // Four requests at once exceed the limit of three, so the fourth is refused with a toast
        // and never stored.
        listOf("g3", "g4", "g5", "g6").forEach { manager.download(it, it, "icon", url) }
        assertEquals("最多同时支持下载3款游戏，请等待下载完成！", toastText())
        assertNull(dao.selectGameDownloadByGameID("g6"))
        listOf("g3", "g4", "g5").forEach { waitFor(it, 2) }

        // A bare file name with no scheme or host is refused as a bad address.
        manager.download("g6", "g6", "icon", "game.apk")
        assertEquals("下载地址错误！", toastText())
        // 最后一段没有扩展名, 主机名里有点
        ShadowToast.reset()
        manager.download("g6", "g6", "icon", "${standIn.url}/game")
        assertEquals("下载地址错误！", toastText())
        assertNull(dao.selectGameDownloadByGameID("g6"))
        // A well-formed address that the server cannot serve ends in status 3, with the
        // network-failure toast.
        manager.download("g6", "g6", "icon", "${standIn.url}/missing.apk")
        waitFor("g6", 3)
        assertEquals("网络连接失败，请检查网络后重试", toastText())
    }

    @Test
    fun deleteReconcileAndDispose() {
        manager.download("g7", "g7", "icon", url)
        waitFor("g7", 2)
        val file = File(dao.selectGameDownloadByGameID("g7").localPath)
        // deleteDownload removes the row at once and posts ACTION_DELETE, while the file stays on
        // disk until update runs.
        manager.deleteDownload("g7")
        assertNull(dao.selectGameDownloadByGameID("g7"))
        assertEquals(Download.Action.ACTION_DELETE, events.last().action)
        // 没有记录的文件删除, 文件不在的记录删除
        manager.update()
        assertFalse(file.exists())
        manager.download("g8", "g8", "icon", url)
        waitFor("g8", 2)
        // Deleting the file of a finished download leaves a record with nothing on disk, which
        // update is expected to drop.
        File(dao.selectGameDownloadByGameID("g8").localPath).delete()
        manager.update()
        assertNull(dao.selectGameDownloadByGameID("g8"))

        // dispose 停止全部下载并暂停
        onFirstProgress = { manager.dispose() }
        manager.download("g9", "g9", "icon", url)
        waitFor("g9", 1)
        Thread.sleep(300)
        waitFor("g9", 1)
        // 下载中却没有任务的记录改为暂停
        dao.update(dao.selectGameDownloadByGameID("g9").apply { downStatus = 0 })
        // initData must turn a row stuck at 0 with no running task into 1, paused.
        manager.initData()
        assertEquals(1, dao.selectGameDownloadByGameID("g9").downStatus)
    }
}
