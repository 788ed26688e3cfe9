package com.calnelia.boss_client_flutter.linphone.core

import android.content.Context
import org.linphone.core.Config
import org.linphone.core.Core
import org.linphone.core.Factory
import org.linphone.core.tools.Log

/**
 * Owns the Linphone core made from the app's config; it counts as stopped until start() runs and
 * again after stop().
 */
class CoreContext(
    val context: Context,
    coreConfig: Config,
    val service: CoreService? = null,
    val useAutoStartDescription: Boolean = false
) {
    val core: Core = Factory.instance().createCoreWithConfig(coreConfig, context)

    var stopped = true
        private set

    fun start() {
        Log.i("[Context] Starting")
        core.start()
        stopped = false
    }

    fun stop() {
        Log.i("[Context] Stopping")
        core.stop()
        stopped = true
    }

    companion object {
        var vfsActivated = false
            private set

        fun activateVFS() {
            Log.i("[Context] Activating VFS")
            vfsActivated = true
        }
    }
}
