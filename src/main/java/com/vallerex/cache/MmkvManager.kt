package com.vallerex.cache

import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.WeakReference

/**
 * The SDK's key-value store (the "read_config" the Flutter side saves, the reader settings) and
 * the application context it was opened with.
 */
object MmkvManager {
    var context: WeakReference<Context>? = null
        private set

    private var store: SharedPreferences? = null

    fun init(context: Context, isMultiProcess: Boolean) {
        val app = context.applicationContext ?: context
        this.context = WeakReference(app)
        store = app.getSharedPreferences("mmkv", if (isMultiProcess) Context.MODE_MULTI_PROCESS else Context.MODE_PRIVATE)
    }

    fun store(): SharedPreferences =
        store ?: throw IllegalStateException("MmkvManager.init has not been called")
}
