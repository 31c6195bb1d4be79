/*
 * Drives the agreement screen under Robolectric: each test builds a fresh activity, reaches into
 * its view binding and the WebView it placed in the frame, and calls the WebView client's
 * callbacks by hand to stand for page loads. The tests check that the tick box opens only after a
 * page finishes without error, that submit follows the tick, that agreeing or cancelling lands in
 * SPSConstance.isReadAgree, and that the text links start the rich-text screen with the right
 * extras.
 */
package com.game.box

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import com.game.base.app.SPSConstance
import com.game.base.custom.setOnClickAntiShakeListener
import com.game.box.main.mine.MineRichTextActivity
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AgreeActivityTest {

    private val privacyUrl = "https://www.agreement-site.example/?ct=wap&ac=agreement&type=yszc_xiaoquan"
    private lateinit var controller: ActivityController<AgreeActivity>
    private lateinit var activity: AgreeActivity
    private lateinit var webView: WebView

    @Before
    fun start() {
        // setup() takes the activity through create, start, resume and visible, so the web view
        // has already been asked to load by the time a test runs.
        controller = Robolectric.buildActivity(AgreeActivity::class.java).setup()
        activity = controller.get()
        // Taking child 0 relies on the activity putting the WebView first in the frame; the error
        // hint is added to the same frame later.
        webView = activity.mViewBinding.cbAppAgreeFrame.getChildAt(0) as WebView
        // The reset comes after the activity is built, so creation still sees whatever value an
        // earlier test left and only the test's own steps start from null.
        SPSConstance.isReadAgree = null
    }

    /**
     * Runs the tasks already queued on the main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startOpensAgreementScreen() {
        val binding = activity.mViewBinding
        // The shadow records the last loadUrl argument, so this proves setup loaded the privacy
        // address.
        assertEquals(privacyUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(binding.tvAppAgreeLinks.text.contains("《用户协议》"))
        assertFalse(binding.cbAppAgreeSelect2.isEnabled)
        assertFalse(binding.tvAppAgreeSubmit.isEnabled)
    }

    @Test
    fun pageLoadRefreshAndFailure() {
        val binding = activity.mViewBinding
        val client = shadowOf(webView).webViewClient
        // 下拉刷新重新加载隐私协议, 加载完成后结束刷新并可勾选
        webView.loadUrl("https://www.agreement-site.example/other")
        binding.mSmartRefreshLayout.autoRefresh()
        // The state is still Refreshing after two seconds because no page has finished yet.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(RefreshState.Refreshing, binding.mSmartRefreshLayout.state)
        assertEquals(privacyUrl, shadowOf(webView).lastLoadedUrl)
        // Nothing else calls the client in this test, so start and finish are sent by hand.
        client.onPageStarted(webView, privacyUrl, null)
        client.onPageFinished(webView, privacyUrl)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(RefreshState.None, binding.mSmartRefreshLayout.state)
        assertTrue(binding.cbAppAgreeSelect2.isEnabled)

        // 加载失败显示提示且不可勾选, 下次加载移除提示
        binding.cbAppAgreeSelect2.isEnabled = false
        client.onPageStarted(webView, privacyUrl, null)
        // The deprecated four-argument form, with -2 being WebViewClient.ERROR_HOST_LOOKUP.
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "net error", privacyUrl)
        client.onPageFinished(webView, privacyUrl)
        // The hint joins the same frame as the WebView.
        assertSame(binding.cbAppAgreeFrame, activity.hintRefreshLayout.parent)
        assertFalse(binding.cbAppAgreeSelect2.isEnabled)
        client.onPageStarted(webView, privacyUrl, null)
        // A null parent shows the next page start took the hint out of the frame.
        assertNull(activity.hintRefreshLayout.parent)
    }

    @Test
    fun tickSubmitAndRestart() {
        val binding = activity.mViewBinding
        // The tick box stays disabled until a page has finished, so that is sent first.
        shadowOf(webView).webViewClient.onPageFinished(webView, privacyUrl)
        binding.cbAppAgreeSelect2.performClick()
        assertTrue(binding.tvAppAgreeSubmit.isEnabled)
        binding.cbAppAgreeSelect2.performClick()
        assertFalse(binding.tvAppAgreeSubmit.isEnabled)

        // 返回先退网页历史
        shadowOf(webView).pushEntryToHistory(privacyUrl)
        shadowOf(webView).pushEntryToHistory("https://www.agreement-site.example/other")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        // 未同意时回到本页不关闭, 同意后回到本页关闭
        controller.pause().stop().restart().start().resume()
        assertFalse(activity.isFinishing)
        SPSConstance.isReadAgree = true
        // Finishing is already decided somewhere in pause, stop and restart, without start or
        // resume.
        controller.pause().stop().restart()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun submitRecordsAgreement() {
        shadowOf(webView).webViewClient.onPageFinished(webView, privacyUrl)
        activity.mViewBinding.cbAppAgreeSelect2.performClick()
        activity.mViewBinding.tvAppAgreeSubmit.performClick()
        // Compared with true rather than assertTrue because the flag is a nullable Boolean.
        assertEquals(true, SPSConstance.isReadAgree)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelClosesEveryActivity() {
        // Setting true first makes the false written by cancel visible as a change.
        SPSConstance.isReadAgree = true
        // A second live activity shows that cancel finishes more than the agreement screen.
        val other = Robolectric.setupActivity(MineRichTextActivity::class.java)
        activity.mViewBinding.tvAppAgreeCancel.performClick()
        // Lets any work the cancel posted to the main looper run before the checks.
        idle()
        assertEquals(false, SPSConstance.isReadAgree)
        assertTrue(activity.isFinishing)
        assertTrue(other.isFinishing)
    }

    @Test
    fun linksOpenRichText() {
        val text = activity.mViewBinding.tvAppAgreeLinks.text as Spanned
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
        // These two checks pin span 0 to the user agreement and span 1 to the privacy agreement
        // before the indexes are used for the intents.
        assertEquals("《用户协议》", text.substring(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])))
        assertEquals("《隐私协议》", text.substring(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])))

        // Reading nextStartedActivity right after each click takes that intent off the shadow's
        // queue, so each span is paired with its own intent.
        val started = spans.map {
            it.onClick(activity.mViewBinding.tvAppAgreeLinks)
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(MineRichTextActivity::class.java.name, started[0].component!!.className)
        assertEquals("用户协议", started[0].getStringExtra("KEY_RICH_TEXT_TITLE"))
        assertEquals("yhxy_xiaoquan", started[0].getStringExtra("KEY_RICH_TEXT_TYPE"))
        assertEquals("隐私协议", started[1].getStringExtra("KEY_RICH_TEXT_TITLE"))

        // 富文本页显示标题并加载对应类型的页面
        val richText = Robolectric.buildActivity(MineRichTextActivity::class.java, Intent(started[1])).setup().get()
        assertEquals("隐私协议", richText.title)
        // The privacy type is expected to give the same address the agreement screen loads.
        assertEquals(privacyUrl, shadowOf(richText.window.decorView.findViewById<View>(android.R.id.content)
            .let { (it as android.view.ViewGroup).getChildAt(0) as WebView }).lastLoadedUrl)
    }

    @Test
    fun antiShakeDropsQuickClicks() {
        var clicks = 0
        val view = View(activity)
        view.setOnClickAntiShakeListener(200) { clicks++ }
        view.performClick()
        view.performClick()
        assertEquals(1, clicks)
        // The test sleeps in real time without advancing the looper clock, so it expects the
        // listener to measure wall-clock time; 250 ms clears the 200 ms window.
        Thread.sleep(250)
        view.performClick()
        assertEquals(2, clicks)
    }
}
