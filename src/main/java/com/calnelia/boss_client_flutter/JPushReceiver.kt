/*
 * A JPush receiver that, once the push connection state changes, prints the device's registration
 * ID to standard output.
 */
package com.calnelia.boss_client_flutter

import android.content.Context

import cn.jpush.android.api.JPushInterface
import cn.jpush.android.service.JPushMessageReceiver

class JPushReceiver : JPushMessageReceiver() {

    override fun onConnected(context: Context?, connected: Boolean) {
        super.onConnected(context, connected)
        println("JPushReceiver.onConnected")
        // The ID is prefixed with "rid" so it can be found in the output.
        val rid = "rid" + JPushInterface.getRegistrationID(context)
        println(rid)
    }
}
