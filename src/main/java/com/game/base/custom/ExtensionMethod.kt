/*
 * Extension helpers map a request's status (START, FAILURE, SUCCESS) onto the UI and add a few
 * small view utilities. The Activity and Fragment helpers drive a shared loading dialog and toast
 * errors. The MultiStatusLayout helper drives a full-page loading view. The E, T and M families
 * coordinate a list adapter's empty view with a SmartRefreshLayout, so refresh and load-more
 * gestures are only allowed when a request is not in flight. The click and span helpers are
 * independent of the request flow.
 */
package com.game.base.custom

import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.game.base.R
import com.game.base.app.LoadingDialog
import com.game.base.http.HttpResponseBody
import com.game.base.http.HttpResponseDataE
import com.game.base.http.HttpResponseDataM
import com.game.base.http.HttpResponseDataT
import com.game.base.http.Status
import com.game.base.http.getMsg
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.Calendar

/*
Activity 请求状态拓展函数
 */
fun Activity.setTransitionStatus(response: HttpResponseBody<*>) {
    // Any status other than these three is ignored, so the dialog stays in whatever state it was
    // left.
    when (response.status) {
        Status.START -> {
            LoadingDialog.show(this, R.layout.dialog_load_style_1)
        }

        Status.FAILURE -> {
            LoadingDialog.dismiss()
            // The toast uses the error's message; on a failure without an error object, a null
            // message is passed.
            ToastUtils.showShort(response.error?.getMsg())
        }

        Status.SUCCESS -> {
            LoadingDialog.dismiss()
        }

        else -> {}
    }
}

/*
Fragment 请求状态拓展函数
 */
fun Fragment.setTransitionStatus(response: HttpResponseBody<*>) {
    when (response.status) {
        Status.START -> {
            // requireContext() throws if the fragment is not attached, so this must run while the
            // fragment is added.
            LoadingDialog.show(requireContext(), R.layout.dialog_load_style_1)
        }

        Status.FAILURE -> {
            LoadingDialog.dismiss()
            ToastUtils.showShort(response.error?.getMsg())
        }

        Status.SUCCESS -> {
            LoadingDialog.dismiss()
        }

        else -> {}
    }
}

/*
请求状态拓展函数
 */
fun MultiStatusLayout.setTransitionStatus(response: HttpResponseBody<*>) {
    // Once a success has been shown, later responses (such as a refresh) no longer touch this
    // layout. A failure leaves the flag unset, so a retry can still update the page.
    if (isStatusSuccess) return

    when (response.status) {
        Status.START -> {
            showLoadingView()
        }

        Status.FAILURE -> {
            // On failure the loading view stays and shows the error message as a hint rather than
            // being hidden.
            showLoadingHint(response.error?.getMsg())
        }

        Status.SUCCESS -> {
            hideLoadingView()
            // This latches the success flag; the early return at the top of this function reads it
            // on every later call.
            isStatusSuccess = true
        }

        else -> {}
    }
}

/*
请求状态拓展函数
显示空视图
启用 / 禁用刷新和加载功能
 */
fun <E> Activity.setTransitionStatusE(
    response: HttpResponseBody<HttpResponseDataE<E>>,
    adapter: BaseQuickAdapter<*, BaseViewHolder>? = null,
    refresh: SmartRefreshLayout? = null,
    isEnableLoadMore: Boolean = true
) {
    // The Activity itself is the Context used to build the empty views.
    setTransitionStatusE(this, response, adapter, refresh, isEnableLoadMore)
}

fun <E> Fragment.setTransitionStatusE(
    response: HttpResponseBody<HttpResponseDataE<E>>,
    adapter: BaseQuickAdapter<*, BaseViewHolder>? = null,
    refresh: SmartRefreshLayout? = null,
    isEnableLoadMore: Boolean = true
) {
    setTransitionStatusE(requireContext(), response, adapter, refresh, isEnableLoadMore)
}

/**
 * Shared by the Activity and Fragment entry points. The list payload and the adapter's current
 * items together decide whether the empty view or a toast reports the outcome.
 */
private fun <E> setTransitionStatusE(
    context: Context,
    response: HttpResponseBody<HttpResponseDataE<E>>,
    adapter: BaseQuickAdapter<*, BaseViewHolder>? = null,
    refresh: SmartRefreshLayout? = null,
    isEnableLoadMore: Boolean
) {
    when (response.status) {
        Status.START -> {
            // The loading placeholder is used only when there is nothing on screen yet. For
            // example, if page 2 starts loading while the adapter holds 20 items, the condition is
            // false and the list stays visible.
            if (response.data?.data.isNullOrEmpty() && adapter?.data.isNullOrEmpty()) {
                adapter?.let {
                    // This check avoids replacing an existing empty view. The refresh gestures are
                    // disabled only inside this branch, so without an adapter they are never
                    // disabled here.
                    if (!it.hasEmptyView()) {
                        it.setEmptyView(context.createViewEmptyLoad(R.color.white))
                        refresh?.setEnableRefresh(false)
                        refresh?.setEnableLoadMore(false)
                    }
                }
            }
        }

        Status.FAILURE -> {
            val emptyMsg = response.error?.getMsg()

            // If no items are shown, the error message becomes the empty view's text; otherwise
            // existing rows are kept and the error only appears as a toast.
            if (response.data?.data.isNullOrEmpty() && adapter?.data.isNullOrEmpty()) {
                adapter?.setEmptyView(context.createViewEmptyNull(emptyMsg, R.color.white))
                refresh?.setEnableLoadMore(false)
            } else {
                ToastUtils.showShort(emptyMsg)

                // With items already listed, load-more is re-enabled according to the caller's
                // flag so the user can retry.
                refresh?.setEnableLoadMore(isEnableLoadMore)
            }

            // Both finish calls run regardless of which gesture started the request; false marks
            // the refresh or load-more as failed.
            refresh?.finishRefresh(false)
            refresh?.finishLoadMore(false)

            // Refresh is re-enabled here because the START branch may have disabled it.
            refresh?.setEnableRefresh(true)
        }

        Status.SUCCESS -> {
            if (response.data?.data.isNullOrEmpty() && adapter?.data.isNullOrEmpty()) {
                // A successful request with no items on either side shows the fixed "暂无数据" empty
                // view, and load-more is disabled.
                adapter?.setEmptyView(context.createViewEmptyNull("暂无数据", R.color.white))
                refresh?.setEnableLoadMore(false)
            } else {
                // For example, if load-more returns an empty page while the adapter holds 20
                // items, this branch still runs: the empty view is removed and load-more follows
                // the caller's flag.
                adapter?.removeEmptyView()

                refresh?.setEnableLoadMore(isEnableLoadMore)
            }

            refresh?.finishRefresh(true)
            refresh?.finishLoadMore(true)

            refresh?.setEnableRefresh(true)
        }

        else -> {}
    }
}

/*
请求状态拓展函数
显示空视图
启用 / 禁用刷新和加载功能
 */
fun <T> Activity.setTransitionStatusT(
    response: HttpResponseBody<HttpResponseDataT<T>>,
    adapter: BaseQuickAdapter<*, BaseViewHolder>? = null,
    refresh: SmartRefreshLayout? = null,
    isEnableLoadMore: Boolean = true
) {
    setTransitionStatusT(this, response, adapter, refresh, isEnableLoadMore)
}

fun <T> Fragment.setTransitionStatusT(
    response: HttpResponseBody<HttpResponseDataT<T>>,
    adapter: BaseQuickAdapter<*, BaseViewHolder>? = null,
    refresh: SmartRefreshLayout? = null,
    isEnableLoadMore: Boolean = true
) {
    setTransitionStatusT(requireContext(), response, adapter, refresh, isEnableLoadMore)
}

/**
 * Same flow as the E variant, but the payload is a single object, so emptiness means only a null
 * value.
 */
private fun <T> setTransitionStatusT(
    context: Context,
    response: HttpResponseBody<HttpResponseDataT<T>>,
    adapter: BaseQuickAdapter<*, BaseViewHolder>? = null,
    refresh: SmartRefreshLayout? = null,
    isEnableLoadMore: Boolean
) {
    when (response.status) {
        Status.START -> {
            // A non-null payload counts as content even if the adapter list is empty.
            if (response.data?.data == null && adapter?.data.isNullOrEmpty()) {
                adapter?.let {
                    if (!it.hasEmptyView()) {
                        it.setEmptyView(context.createViewEmptyLoad(R.color.white))
                        refresh?.setEnableRefresh(false)
                        refresh?.setEnableLoadMore(false)
                    }
                }
            }
        }

        Status.FAILURE -> {
            val emptyMsg = response.error?.getMsg()

            // A null payload with an empty adapter shows the error text in the empty view;
            // otherwise the error is only toasted.
            if (response.data?.data == null && adapter?.data.isNullOrEmpty()) {
                adapter?.setEmptyView(context.createViewEmptyNull(emptyMsg, R.color.white))
                refresh?.setEnableLoadMore(false)
            } else {
                ToastUtils.showShort(emptyMsg)

                refresh?.setEnableLoadMore(isEnableLoadMore)
            }

            refresh?.finishRefresh(false)
            refresh?.finishLoadMore(false)

            refresh?.setEnableRefresh(true)
        }

        Status.SUCCESS -> {
            // Success with a null payload and no rows shows the fixed empty view.
            if (response.data?.data == null && adapter?.data.isNullOrEmpty()) {
                adapter?.setEmptyView(context.createViewEmptyNull("暂无数据", R.color.white))
                refresh?.setEnableLoadMore(false)
            } else {
                adapter?.removeEmptyView()

                refresh?.setEnableLoadMore(isEnableLoadMore)
            }

            refresh?.finishRefresh(true)
            refresh?.finishLoadMore(true)

            refresh?.setEnableRefresh(true)
        }

        else -> {}
    }
}

/*
请求状态拓展函数
显示空视图
启用 / 禁用刷新和加载功能
 */
fun <K, V> Activity.setTransitionStatusM(
    response: HttpResponseBody<HttpResponseDataM<K, V>>,
    adapter: BaseQuickAdapter<*, BaseViewHolder>? = null,
    refresh: SmartRefreshLayout? = null,
    isEnableLoadMore: Boolean = true
) {
    setTransitionStatusM(this, response, adapter, refresh, isEnableLoadMore)
}

fun <K, V> Fragment.setTransitionStatusM(
    response: HttpResponseBody<HttpResponseDataM<K, V>>,
    adapter: BaseQuickAdapter<*, BaseViewHolder>? = null,
    refresh: SmartRefreshLayout? = null,
    isEnableLoadMore: Boolean = true
) {
    setTransitionStatusM(requireContext(), response, adapter, refresh, isEnableLoadMore)
}

/**
 * Same flow as the E variant, but the payload is a map-like value checked with isNullOrEmpty.
 */
private fun <K, V> setTransitionStatusM(
    context: Context,
    response: HttpResponseBody<HttpResponseDataM<K, V>>,
    adapter: BaseQuickAdapter<*, BaseViewHolder>? = null,
    refresh: SmartRefreshLayout? = null,
    isEnableLoadMore: Boolean
) {
    when (response.status) {
        Status.START -> {
            // A non-empty payload or existing rows suppress the loading placeholder.
            if (response.data?.data.isNullOrEmpty() && adapter?.data.isNullOrEmpty()) {
                adapter?.let {
                    if (!it.hasEmptyView()) {
                        it.setEmptyView(context.createViewEmptyLoad(R.color.white))
                        refresh?.setEnableRefresh(false)
                        refresh?.setEnableLoadMore(false)
                    }
                }
            }
        }

        Status.FAILURE -> {
            val emptyMsg = response.error?.getMsg()

            // Failure decides between the empty view and a toast using the same emptiness test.
            if (response.data?.data.isNullOrEmpty() && adapter?.data.isNullOrEmpty()) {
                adapter?.setEmptyView(context.createViewEmptyNull(emptyMsg, R.color.white))
                refresh?.setEnableLoadMore(false)
            } else {
                ToastUtils.showShort(emptyMsg)

                refresh?.setEnableLoadMore(isEnableLoadMore)
            }

            refresh?.finishRefresh(false)
            refresh?.finishLoadMore(false)

            refresh?.setEnableRefresh(true)
        }

        Status.SUCCESS -> {
            // An empty payload with no rows shows the fixed empty view and disables load-more.
            if (response.data?.data.isNullOrEmpty() && adapter?.data.isNullOrEmpty()) {
                adapter?.setEmptyView(context.createViewEmptyNull("暂无数据", R.color.white))
                refresh?.setEnableLoadMore(false)
            } else {
                adapter?.removeEmptyView()

                refresh?.setEnableLoadMore(isEnableLoadMore)
            }

            refresh?.finishRefresh(true)
            refresh?.finishLoadMore(true)

            refresh?.setEnableRefresh(true)
        }

        else -> {}
    }
}

/*
Recycler 空布局拓展
 */
fun BaseQuickAdapter<*, BaseViewHolder>.setEmptyView() {
    // Uses the adapter's own context to build the fixed "暂无数据" empty view.
    setEmptyView(context.createViewEmptyNull("暂无数据", R.color.white))
}

/*
View 点击事件中的防抖动处理拓展函数
 */
fun View.setOnClickAntiShakeListener(delayTime: Long = 300,
                                     onClick: (View) -> Unit) {
    // Each call creates its own timestamp captured by the listener, so every view keeps an
    // independent debounce window.
    var lastClickTime = 0L

    setOnClickListener {
        // Wall-clock time is used, so the debounce depends on the system clock.
        val currentTime = Calendar.getInstance().timeInMillis

        // Dropped clicks do not update lastClickTime. With a 300 ms delay, clicks at 1000, 1200
        // and 1350 result in the first and third running, since 1350 − 1000 = 350.
        if (currentTime - lastClickTime < delayTime) return@setOnClickListener
        else lastClickTime = currentTime

        // The view passed to the callback is the clicked view.
        it?.let { view -> onClick(view) }
    }
}

/*
部分文字添加跳转拓展函数
 */
fun String.toAgreeLinks(activity: Activity, onClick: (title: Int) -> Unit) = SpannableString(
    this
).apply {
    // The first span covers the first 《…》 pair and reports 1. The end index adds 1 so that 》 is
    // included. For example, in "同意《A》和《B》" this span is 《A》. The string is expected to contain at
    // least one such pair.
    setSpan(
        object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClick(1)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.apply {
                    // Both spans use colorMain with no underline.
                    color = ColorUtils.getColor(R.color.colorMain)
                    isUnderlineText = false
                }
            }
        },
        this@toAgreeLinks.indexOf("《"),
        this@toAgreeLinks.indexOf("》") + 1,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    // The second span covers the last 《…》 pair and reports 2. If the string has only one pair,
    // both spans cover the same range.
    setSpan(
        object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClick(2)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.apply {
                    color = ColorUtils.getColor(R.color.colorMain)
                    isUnderlineText = false
                }
            }
        },
        this@toAgreeLinks.lastIndexOf("《"),
        this@toAgreeLinks.lastIndexOf("》") + 1,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
}
