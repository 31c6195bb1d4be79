/*
 * Drives the agreement screen from WebView callbacks. Starting a page clears the error flag and
 * removes the retry hint. An error sets the flag and shows activity.hintRefreshLayout inside the
 * frame. Finishing ends the pull-to-refresh, and enables the agree checkbox only when no error was
 * reported since the page started.
 */
package com.game.box

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 *协议页加载监听: 加载完成后才可勾选同意, 加载失败显示提示
 */
class AgreeWebViewClient(private val activity: AgreeActivity) : WebViewClient() {

    private var mLoadError = false

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        mLoadError = false
        activity.mViewBinding.cbAppAgreeFrame.removeView(activity.hintRefreshLayout)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        activity.mViewBinding.mSmartRefreshLayout.finishRefresh()
        // The flag decides whether the page counts as a good load; after a reported error the box
        // stays disabled.
        if (!mLoadError) activity.mViewBinding.cbAppAgreeSelect2.isEnabled = true
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        mLoadError = true
        activity.mViewBinding.cbAppAgreeFrame.apply {
            // Removing the hint first keeps addView from throwing when repeated errors find it
            // already attached to this frame.
            removeView(activity.hintRefreshLayout)
            addView(activity.hintRefreshLayout)
        }
    }
}
