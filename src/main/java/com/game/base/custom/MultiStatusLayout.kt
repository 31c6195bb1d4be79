/*
 * A FrameLayout that draws at most one status view over its content, either a spinner or a text
 * hint on white. showStatusView always removes the current overlay before adding the new one, so
 * repeated calls never stack views. hideLoadingView removes the overlay and clears the reference.
 */
package com.game.base.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.game.base.R

/**
 *多状态布局: 在内容上层显示加载中或提示视图
 */
class MultiStatusLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**已成功显示过内容*/
    var isStatusSuccess = false

    private var mStatusView: View? = null

    fun showLoadingView() = showStatusView(context.createViewEmptyLoad(R.color.white))

    fun showLoadingHint(msg: String?) = showStatusView(context.createViewEmptyNull(msg, R.color.white))

    fun hideLoadingView() {
        removeView(mStatusView)
        mStatusView = null
    }

    /**
     * Hiding first keeps mStatusView pointing at the only overlay child; without it an earlier
     * overlay would stay attached with no reference left to remove it.
     */
    private fun showStatusView(view: View) {
        hideLoadingView()
        mStatusView = view
        addView(view)
    }
}
