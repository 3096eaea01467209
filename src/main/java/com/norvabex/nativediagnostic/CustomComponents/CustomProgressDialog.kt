/*
 * Wraps a non-cancelable, light-themed progress dialog tied to an activity. Title and message are
 * stored by the chainable setInfo calls and are only copied onto the dialog inside show, so a
 * setInfo call made while the dialog is visible takes effect on the next show.
 */
package com.norvabex.nativediagnostic.CustomComponents

import android.app.Activity
import android.app.ProgressDialog
import com.norvabex.nativediagnostic.R

class CustomProgressDialog(private val mContext: Activity) {
    private val progressDialog: ProgressDialog = ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT)
    private var title: String? = null
    private var message: String? = null

    init {
        // Defaults are resolved from string resources at construction, so a dialog shown without
        // any setInfo call still has text.
        setInfo(R.string.connecting_to_server, R.string.please_wait)
        progressDialog.setCancelable(false)
    }

    fun setInfo(title: String, message: String): CustomProgressDialog {
        this.title = title
        this.message = message
        return this
    }

    fun setInfo(title: Int, message: Int): CustomProgressDialog {
        this.title = mContext.getString(title)
        this.message = mContext.getString(message)
        return this
    }

    fun isShowing() = progressDialog.isShowing

    fun show() {
        try {
            progressDialog.setTitle(title)
            progressDialog.setMessage(message)

            // Check if the activity is finishing before showing the dialog
            if (mContext.isFinishing) {
                return
            }

            // The isShowing guard makes repeated show calls a no-op while the dialog is visible.
            if (!progressDialog.isShowing) progressDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hide() {
        if (progressDialog.isShowing) progressDialog.dismiss()
    }
}
