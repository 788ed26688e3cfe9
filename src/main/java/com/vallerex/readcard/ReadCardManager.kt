package com.vallerex.readcard

import android.content.Context
import com.vallerex.cache.MmkvManager

/**
 * The reader SDK's entry: init once with the application, then build a reader's settings.
 */
object ReadCardManager {
    fun init(context: Context) {
        MmkvManager.init(context, false)
    }

    fun builder(context: Context): ReadSettingBuilder = ReadSettingBuilder(context.applicationContext ?: context)
}
