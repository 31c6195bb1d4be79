/*
 * Keeps one loading dialog in a shared field: show dismisses and forgets any earlier dialog, then
 * builds a non-cancelable one from the layout, which stays up until dismiss runs.
 */
package com.game.base.app

import android.app.Dialog
import android.content.Context
import androidx.annotation.LayoutRes

/**
 *加载弹窗, 同一时间只显示一个
 */
object LoadingDialog {

    private var mDialog: Dialog? = null

    fun show(context: Context, @LayoutRes layoutRes: Int) {
        dismiss()
        mDialog = Dialog(context).apply {
            setContentView(layoutRes)
            setCancelable(false)
            show()
        }
    }

    fun dismiss() {
        mDialog?.dismiss()
        mDialog = null
    }
}
