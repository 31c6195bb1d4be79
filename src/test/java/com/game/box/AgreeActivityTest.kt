package com.game.box

import android.webkit.WebView
import com.game.box.databinding.ActivityAgreeBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgreeActivityTest {

    private val privacyUrl = "https://www.agreement-site.example/?ct=wap&ac=agreement&type=yszc_xiaoquan"

    @Test
    fun startOpensAgreementScreen() {
        val activity = Robolectric.setupActivity(AgreeActivity::class.java)
        val binding: ActivityAgreeBinding = activity.mViewBinding
        val webView = binding.cbAppAgreeFrame.getChildAt(0) as WebView
        assertEquals(privacyUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(binding.tvAppAgreeLinks.text.contains("《用户协议》"))
        assertFalse(binding.cbAppAgreeSelect2.isEnabled)
        assertFalse(binding.tvAppAgreeSubmit.isEnabled)
    }
}
