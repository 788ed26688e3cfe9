package com.vallerex.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast

/**
 * Short tips for the user: toasts, and one progress dialog at a time.
 */
class HHTipUtils private constructor() {
    private var progressDialog: ProgressDialog? = null

    fun showToast(context: Context?, msg: String) {
        context ?: return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun showProgressDialog(activity: Activity?, msg: String, cancelable: Boolean) {
        if (activity == null || activity.isFinishing) return
        dismissProgressDialog()
        progressDialog = ProgressDialog(activity).apply {
            setMessage(msg)
            setCancelable(cancelable)
            show()
        }
    }

    fun dismissProgressDialog() {
        progressDialog?.let { if (it.isShowing) it.dismiss() }
        progressDialog = null
    }

    companion object {
        private val instance = HHTipUtils()

        @JvmStatic
        fun getInstance(): HHTipUtils = instance
    }
}
