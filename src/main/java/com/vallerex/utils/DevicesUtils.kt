package com.vallerex.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object DevicesUtils {
    /** The device's Android id; "" when the device gives none. */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
