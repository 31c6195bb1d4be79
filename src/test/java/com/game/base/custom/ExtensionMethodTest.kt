/*
 * Robolectric tests for the status extensions (setTransitionStatus, setTransitionStatusE, T and M)
 * and for getMsg. start replaces the content of a MineRichTextActivity with a SmartRefreshLayout
 * subclass that wraps a RecyclerView bound to a no-op BaseQuickAdapter. The assertions inspect
 * real views: hasProgress and texts walk the view tree, and the latest toast and dialog come from
 * Robolectric shadows. Together the tests fix how START, SUCCESS and FAILURE drive the loading
 * dialog, MultiStatusLayout overlays, adapter empty views and the refresh and load-more switches.
 */
package com.game.base.custom

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.game.base.http.CustomException
import com.game.base.http.HttpResponseBody
import com.game.base.http.HttpResponseDataE
import com.game.base.http.HttpResponseDataM
import com.game.base.http.HttpResponseDataT
import com.game.base.http.Status
import com.game.base.http.getMsg
import com.game.box.main.mine.MineRichTextActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExtensionMethodTest {

    /** 读取刷新开关 */
    class Refresh(activity: Activity) : SmartRefreshLayout(activity) {
        /**
         * Reads SmartRefreshLayout's own switch fields through this subclass, so the tests can
         * check them directly.
         */
        val refreshOn get() = mEnableRefresh
        val loadMoreOn get() = mEnableLoadMore
    }

    private lateinit var activity: MineRichTextActivity
    private lateinit var adapter: BaseQuickAdapter<String, BaseViewHolder>
    private lateinit var refresh: Refresh

    @Before
    fun start() {
        // setupActivity runs the full create, start and resume cycle before start swaps in the
        // refresh layout.
        activity = Robolectric.setupActivity(MineRichTextActivity::class.java)
        adapter = object : BaseQuickAdapter<String, BaseViewHolder>(android.R.layout.simple_list_item_1) {
            override fun convert(holder: BaseViewHolder, item: String) {}
        }
        val recycler = RecyclerView(activity).also { it.adapter = adapter }
        refresh = Refresh(activity).apply { addView(recycler) }
        activity.setContentView(refresh)
    }

    /**
     * Runs main-looper work that is due within two seconds of virtual time, which covers the
     * delayed steps posted by autoRefresh and finishRefresh.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Text of the most recent toast, read from its default view; null when no toast has been shown
     * in this test.
     */
    private fun toastText() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Joins every TextView's text in depth-first order, so a layout with one hint yields exactly
     * that hint.
     */
    private fun texts(view: View?): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /**
     * True when the view is a ProgressBar or has one anywhere among its descendants.
     */
    private fun hasProgress(view: View?): Boolean =
        view is ProgressBar || view is ViewGroup && (0 until view.childCount).any { hasProgress(view.getChildAt(it)) }

    @Test
    fun screenTransitionStatus() {
        // On an activity, START should show a dialog containing a spinner. FAILURE must dismiss
        // that same dialog and toast the CustomException message.
        activity.setTransitionStatus(HttpResponseBody<Any>(Status.START))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && hasProgress(dialog.window!!.decorView))
        activity.setTransitionStatus(HttpResponseBody<Any>(Status.FAILURE, error = CustomException("0", "密码错误")))
        assertFalse(dialog.isShowing)
        assertEquals("密码错误", toastText())

        // commitNow attaches the fragment at once, without a view. It must show a new dialog on
        // START and hide it again on SUCCESS.
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        fragment.setTransitionStatus(HttpResponseBody<Any>(Status.START))
        val second = ShadowDialog.getLatestDialog()
        assertTrue(second.isShowing)
        fragment.setTransitionStatus(HttpResponseBody<Any>(Status.SUCCESS))
        assertFalse(second.isShowing)
    }

    @Test
    fun getMsgForUsers() {
        // Covers each branch of getMsg: a CustomException through the extension form, an
        // IOException whose own message is replaced by the fixed hint, and another throwable that
        // keeps its message.
        assertEquals("余额不足", CustomException("2", "余额不足").getMsg())
        assertEquals("网络连接失败，请检查网络后重试", getMsg(IOException("refused")))
        assertEquals("bad", getMsg(IllegalStateException("bad")))
    }

    @Test
    fun multiStatusLayoutTransitionStatus() {
        val layout = MultiStatusLayout(activity)
        // START on the layout itself must add a spinner overlay.
        layout.setTransitionStatus(HttpResponseBody<Any>(Status.START))
        assertTrue(hasProgress(layout))
        // FAILURE replaces the spinner with a hint whose text is exactly the error message.
        layout.setTransitionStatus(HttpResponseBody<Any>(Status.FAILURE, error = CustomException("0", "服务器错误")))
        assertFalse(hasProgress(layout))
        assertEquals("服务器错误", texts(layout))
        // After SUCCESS no children remain, and a later FAILURE is expected to add nothing, so an
        // error does not cover content once it has loaded.
        layout.setTransitionStatus(HttpResponseBody<Any>(Status.SUCCESS))
        assertEquals(0, layout.childCount)
        layout.setTransitionStatus(HttpResponseBody<Any>(Status.FAILURE, error = CustomException("0", "服务器错误")))
        assertEquals(0, layout.childCount)
    }

    @Test
    fun listTransitionStatusE() {
        // 无数据: 加载中视图, 关闭刷新与加载更多, 重复 START 不替换
        activity.setTransitionStatusE(HttpResponseBody<HttpResponseDataE<String>>(Status.START), adapter, refresh)
        // The first child of emptyLayout is the current empty view. Keeping a reference lets the
        // second START be checked by identity, not just by content.
        val loading = adapter.emptyLayout!!.getChildAt(0)
        assertTrue(hasProgress(loading))
        assertFalse(refresh.refreshOn || refresh.loadMoreOn)
        activity.setTransitionStatusE(HttpResponseBody<HttpResponseDataE<String>>(Status.START), adapter, refresh)
        assertSame(loading, adapter.emptyLayout!!.getChildAt(0))

        // 失败且无数据: 错误信息作为空视图
        activity.setTransitionStatusE(HttpResponseBody(Status.FAILURE, HttpResponseDataE<String>(), IOException()), adapter, refresh)
        assertEquals("网络连接失败，请检查网络后重试", texts(adapter.emptyLayout))
        assertTrue(refresh.refreshOn)
        assertFalse(refresh.loadMoreOn)

        // 成功且无数据: 暂无数据
        activity.setTransitionStatusE(HttpResponseBody(Status.SUCCESS, HttpResponseDataE<String>(emptyList())), adapter, refresh)
        assertEquals("暂无数据", texts(adapter.emptyLayout))

        // 成功有数据: 移除空视图, 加载更多由调用方决定
        adapter.setList(listOf("a"))
        activity.setTransitionStatusE(HttpResponseBody(Status.SUCCESS, HttpResponseDataE(listOf("a"))), adapter, refresh, false)
        assertFalse(adapter.hasEmptyView())
        assertFalse(refresh.loadMoreOn)

        // 下拉刷新失败但已有数据: 提示错误, 刷新结束
        refresh.autoRefresh()
        idle()
        assertEquals(RefreshState.Refreshing, refresh.state)
        activity.setTransitionStatusE(HttpResponseBody<HttpResponseDataE<String>>(Status.FAILURE, error = CustomException("0", "超时")), adapter, refresh, true)
        // The second idle lets the finish step complete, so the state can return to None.
        idle()
        assertEquals("超时", toastText())
        assertTrue(refresh.loadMoreOn)
        assertEquals(RefreshState.None, refresh.state)
    }

    @Test
    fun listTransitionStatusTAndM() {
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        // T variant from a fragment. START with no data shows the spinner empty view. SUCCESS with
        // a single object removes it and turns both switches on.
        fragment.setTransitionStatusT(HttpResponseBody<HttpResponseDataT<String>>(Status.START), adapter, refresh)
        assertTrue(hasProgress(adapter.emptyLayout))
        fragment.setTransitionStatusT(HttpResponseBody(Status.SUCCESS, HttpResponseDataT("详情")), adapter, refresh)
        assertFalse(adapter.hasEmptyView())
        assertTrue(refresh.loadMoreOn && refresh.refreshOn)

        // M variant. A FAILURE whose map is empty counts as no data, so the error text becomes the
        // empty view and load-more turns off.
        activity.setTransitionStatusM(HttpResponseBody(Status.FAILURE, HttpResponseDataM<String, Int>(emptyMap()), CustomException("0", "无权限")), adapter, refresh)
        assertEquals("无权限", texts(adapter.emptyLayout))
        assertFalse(refresh.loadMoreOn)

        // With no arguments, setEmptyView should show the no-data text. The null toast proves that
        // no step in this test raised a toast.
        adapter.setEmptyView()
        assertEquals("暂无数据", texts(adapter.emptyLayout))
        assertNull(toastText())
    }
}
