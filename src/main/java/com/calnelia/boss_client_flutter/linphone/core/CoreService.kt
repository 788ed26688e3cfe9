package com.calnelia.boss_client_flutter.linphone.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.calnelia.boss_client_flutter.linphone.LinphoneApplication

/**
 * Keeps the VoIP core alive: when started it makes sure a core exists, created for this service.
 */
class CoreService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LinphoneApplication.createConfig(applicationContext)
        LinphoneApplication.ensureCoreExists(applicationContext, service = this)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
