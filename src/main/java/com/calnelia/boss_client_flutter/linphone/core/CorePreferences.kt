package com.calnelia.boss_client_flutter.linphone.core

import android.content.Context
import java.io.File
import org.linphone.core.Config

/**
 * The VoIP settings: the Linphone config files under filesDir, and the app's switches kept in its
 * shared preferences.
 */
class CorePreferences(private val context: Context) {
    private val prefs = context.getSharedPreferences("linphone_prefs", Context.MODE_PRIVATE)

    lateinit var config: Config

    val configPath: String = context.filesDir.absolutePath + "/.linphonerc"

    val factoryConfigPath: String = context.filesDir.absolutePath + "/linphonerc"

    var vfsEnabled: Boolean
        get() = prefs.getBoolean("vfs_enabled", false)
        set(value) = prefs.edit().putBoolean("vfs_enabled", value).apply()

    var keepServiceAlive: Boolean
        get() = prefs.getBoolean("keep_service_alive", false)
        set(value) = prefs.edit().putBoolean("keep_service_alive", value).apply()

    val logcatLogsOutput: Boolean
        get() = prefs.getBoolean("logcat_logs_output", true)

    val debugLogs: Boolean
        get() = prefs.getBoolean("debug_logs", false)

    /**
     * Copies the factory config from the app's assets when it ships one; the user config starts
     * empty. Files already there are kept.
     */
    fun copyAssetsFromPackage() {
        val factory = File(factoryConfigPath)
        if (!factory.exists()) {
            try {
                context.assets.open("linphonerc_factory").use { input ->
                    factory.outputStream().use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                factory.createNewFile()
            }
        }
        File(configPath).let { if (!it.exists()) it.createNewFile() }
    }
}
