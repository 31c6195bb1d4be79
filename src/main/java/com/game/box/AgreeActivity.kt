/*
 * Screen shown until the user accepts the agreements. A WebView loads the privacy agreement page,
 * and the link text opens MineRichTextActivity for the user or privacy agreement. Submit stores
 * SPSConstance.isReadAgree = true and closes the screen, while cancel clears the flag and finishes
 * every activity. onRestart and onBackPressed read the same flag, so leaving normally needs prior
 * acceptance, and onDestroy tears down the WebView and clears all cookies.
 */
package com.game.box

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import com.blankj.utilcode.util.ActivityUtils
import com.game.base.app.SPSConstance
import com.game.base.custom.createViewEmptyNull
import com.game.base.custom.createViewWeb
import com.game.base.custom.setOnClickAntiShakeListener
import com.game.base.custom.toAgreeLinks
import com.game.base.owner.OwnerViewBindingActivity
import com.game.base.utils.RichTextApi
import com.game.box.callback.AppJsInterfaceObject
import com.game.box.databinding.ActivityAgreeBinding
import com.game.box.main.mine.MineRichTextActivity

/**
 *APP协议
 */

class AgreeActivity : OwnerViewBindingActivity<ActivityAgreeBinding>() {

    /**
     * Created lazily on first access in initView. Page scripts reach AppJsInterfaceObject under
     * the name "nativeMethod".
     */
    private val mWebView: WebView by lazy {
        createViewWeb(this).apply {
            //添加js接口
            addJavascriptInterface(AppJsInterfaceObject(), "nativeMethod")
            //重写WebViewClient的某些方法监听回传
            webViewClient = AgreeWebViewClient(this@AgreeActivity)
        }
    }

    val hintRefreshLayout: View by lazy {
        createViewEmptyNull(this, img = R.color.white)
    }

    override fun getInflate(): (LayoutInflater) -> ActivityAgreeBinding {
        return ActivityAgreeBinding::inflate
    }

    override fun initView() {
        mViewBinding.cbAppAgreeFrame.addView(mWebView)

        mViewBinding.tvAppAgreeLinks.text =
            resources.getString(R.string.app_pact3).toAgreeLinks(this) { type ->
                val mIntent = Intent(this, MineRichTextActivity::class.java)
                val mBundle = Bundle()
                // A link type of 1 opens the user agreement, and any other value opens the privacy
                // agreement.
                if (type == 1) {
                    mBundle.putString("KEY_RICH_TEXT_TITLE", RichTextApi.AGREEMENT_YHXY.title)
                    mBundle.putString("KEY_RICH_TEXT_TYPE", RichTextApi.AGREEMENT_YHXY.type)
                } else {
                    mBundle.putString("KEY_RICH_TEXT_TITLE", RichTextApi.AGREEMENT_YSZC.title)
                    mBundle.putString("KEY_RICH_TEXT_TYPE", RichTextApi.AGREEMENT_YSZC.type)
                }
                mIntent.putExtras(mBundle)
                startActivity(mIntent)
            }
        mViewBinding.tvAppAgreeLinks.movementMethod = LinkMovementMethod.getInstance()

        // The checkbox starts disabled, and its listener copies its checked state onto the submit
        // button's enabled state.
        mViewBinding.cbAppAgreeSelect2.isEnabled = false
        mViewBinding.cbAppAgreeSelect2.setOnCheckedChangeListener { _, isChecked ->
            mViewBinding.tvAppAgreeSubmit.isEnabled = isChecked
        }
        mViewBinding.tvAppAgreeSubmit.setOnClickAntiShakeListener {
            SPSConstance.isReadAgree = true
            finish()
        }
        mViewBinding.tvAppAgreeCancel.setOnClickAntiShakeListener {
            // Cleared here, so the agreement is asked for again on the next start.
            SPSConstance.isReadAgree = false
            // Closes the whole activity stack, so declining leaves the app.
            ActivityUtils.finishAllActivities()
        }
        // Only pull-to-refresh is enabled, and it reloads the same URL as initData.
        mViewBinding.mSmartRefreshLayout.setEnableLoadMore(false)
        mViewBinding.mSmartRefreshLayout.setOnRefreshListener {
            mWebView.loadUrl("https://www.agreement-site.example/?ct=wap&ac=agreement&type=${RichTextApi.AGREEMENT_YSZC.type}")
        }
    }

    override fun initData() {
        mWebView.loadUrl("https://www.agreement-site.example/?ct=wap&ac=agreement&type=${RichTextApi.AGREEMENT_YSZC.type}")
    }

    /**
     * If acceptance was recorded while this screen was in the background, close it when the user
     * returns.
     */
    override fun onRestart() {
        super.onRestart()
        if (SPSConstance.isReadAgree == true) this.finish()
    }

    override fun onBackPressed() {
        // Order matters: web history is walked back first, then an accepted user leaves normally,
        // and otherwise the app closes.
        when {
            mWebView.canGoBack() -> {
                mWebView.goBack()
            }
            SPSConstance.isReadAgree == true -> {
                super.onBackPressed()
            }
            else -> {
                ActivityUtils.finishAllActivities()
            }
        }
    }

    override fun onDestroy() {
        // A non-null windowToken means the WebView is attached, so it is detached before destroy.
        if (mWebView.windowToken != null) mViewBinding.cbAppAgreeFrame.removeView(mWebView)
        mWebView.clearHistory()
        mWebView.destroy()
        // CookieManager is process-wide, so this clears the cookies of every WebView in the app,
        // and flush persists the removal.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        super.onDestroy()
    }

}
