package com.vallerex.utils

import android.content.Context

object DevicesUtils {
    /** The device's id, as OAIDManager builds it; "" when the device gives none. */
    fun getDeviceId(context: Context): String = OAIDManager.init.getOAID(context)
}
