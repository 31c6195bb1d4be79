/*
 * Builds placeholder and web views in code. Both empty-state builders start from the same
 * full-size, vertically centred LinearLayout with the given drawable as background. The loading
 * builder then adds a ProgressBar, and the hint builder adds a TextView whose message defaults to
 * the pull-to-refresh failure text. MultiStatusLayout uses both builders for its overlays.
 */
package com.game.base.custom

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes

/** 提示视图的默认文字 */
private const val EMPTY_HINT = "加载失败，下拉刷新重试"

/*
空视图: img 为背景, 加载中
 */
fun Context.createViewEmptyLoad(@DrawableRes img: Int): View =
    createViewEmpty(this, img).apply { addView(ProgressBar(context)) }

/*
空视图: 提示文字
 */
fun Context.createViewEmptyNull(msg: String? = EMPTY_HINT, @DrawableRes img: Int): View =
    createViewEmpty(this, img).apply { addView(TextView(context).apply { text = msg }) }

/**
 * Lets callers pass the context as the first argument. The extension above compiles to the same
 * static signature (Context, String, int), so this function needs its own JVM name to avoid a
 * clash.
 */
@JvmName("createViewEmptyNullOf")
fun createViewEmptyNull(context: Context, msg: String? = EMPTY_HINT, @DrawableRes img: Int): View =
    context.createViewEmptyNull(msg, img)

/**
 * Shared base for both empty views; children are stacked top to bottom and centred within the
 * parent's full area.
 */
private fun createViewEmpty(context: Context, @DrawableRes img: Int) = LinearLayout(context).apply {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    setBackgroundResource(img)
}

/*
WebView: 开启 JavaScript, 充满父布局
 */
@SuppressLint("SetJavaScriptEnabled")
fun createViewWeb(context: Context) = WebView(context).apply {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    settings.javaScriptEnabled = true
}
