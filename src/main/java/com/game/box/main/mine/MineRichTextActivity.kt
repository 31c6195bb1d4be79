/*
 * Uses a single WebView as the whole content. The title comes from one intent extra, and the
 * agreement type, appended to the page address, comes from another. The tests also use this class
 * as a plain host activity.
 */
package com.game.box.main.mine

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.game.base.custom.createViewWeb

/**
 *富文本页: 标题为 KEY_RICH_TEXT_TITLE, 显示 KEY_RICH_TEXT_TYPE 类型的协议页
 */
class MineRichTextActivity : AppCompatActivity() {

    /**
     * Lazy, so the WebView is created during onCreate, when the activity already has a context,
     * and not while the object is being constructed.
     */
    private val mWebView by lazy { createViewWeb(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("KEY_RICH_TEXT_TITLE")
        setContentView(mWebView)
        // A missing type extra is inserted into the string template as the text null.
        mWebView.loadUrl("https://www.agreement-site.example/?ct=wap&ac=agreement&type=${intent.getStringExtra("KEY_RICH_TEXT_TYPE")}")
    }

    override fun onDestroy() {
        mWebView.destroy()
        super.onDestroy()
    }
}
