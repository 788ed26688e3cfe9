/*
 * At process start, this Application class prepares the Linphone core configuration, initialises
 * the card-reading SDK and its settings singleton, and sets up ActivityMgr when HMS is available.
 * It also supplies Coil's app-wide image loader. The companion holds corePreferences and
 * coreContext. createConfig must run before ensureCoreExists, because ensureCoreExists reads
 * corePreferences.config. Both methods are guarded so that repeated calls leave live objects
 * alone.
 */
package com.calnelia.boss_client_flutter.linphone

import android.app.Application
import android.content.Context
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.decode.VideoFrameDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.vallerex.readcard.ReadCardManager
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.support.common.ActivityMgr
import com.calnelia.boss_client_flutter.R
import com.calnelia.boss_client_flutter.ReadCardManagerUtil
import com.calnelia.boss_client_flutter.linphone.core.CoreContext
import com.calnelia.boss_client_flutter.linphone.core.CorePreferences
import com.calnelia.boss_client_flutter.linphone.core.CoreService
import org.linphone.core.Config
import org.linphone.core.Factory
import org.linphone.core.LogCollectionState
import org.linphone.core.LogLevel
import org.linphone.mediastream.Version

class LinphoneApplication : Application(), ImageLoaderFactory {
    companion object {
        lateinit var corePreferences: CorePreferences
        lateinit var coreContext: CoreContext

        fun createConfig(context: Context) {
            // Runs once per process; later calls return immediately, so the preferences and config
            // built here are never replaced.
            if (::corePreferences.isInitialized) return

            // Log collection and cache paths are set on the factory before any preferences or
            // config are created.
            Factory.instance().setLogCollectionPath(context.filesDir.absolutePath)
            Factory.instance().enableLogCollection(LogCollectionState.Enabled)
            Factory.instance().setCacheDir(context.cacheDir.absolutePath)

            corePreferences = CorePreferences(context)
            // Runs before the Config is built from configPath and factoryConfigPath below.
            corePreferences.copyAssetsFromPackage()

            if (corePreferences.vfsEnabled) {
                CoreContext.activateVFS()
            }

            val config: Config = Factory.instance().createConfigWithFactory(corePreferences.configPath, corePreferences.factoryConfigPath)
            corePreferences.config = config

            // Forced on here, whatever the stored preference held.
            corePreferences.keepServiceAlive = true

            val appName = context.getString(R.string.app_name)
            Factory.instance().setLoggerDomain(appName)
            Factory.instance().enableLogcatLogs(corePreferences.logcatLogsOutput)

            // Raises the log level to Message only when debugLogs is set; otherwise the factory's
            // level is left unchanged.
            if (corePreferences.debugLogs) {
                Factory.instance().loggingService.setLogLevel(LogLevel.Message)
            }
            org.linphone.core.tools.Log.i("[Application] Core config & preferences created")
        }

        /**
         * Returns true only when it creates and starts a new CoreContext here. It returns false
         * when a running one already exists.
         */
        fun ensureCoreExists(
            context: Context,
            pushReceived: Boolean = false,
            service: CoreService? = null,
            useAutoStartDescription: Boolean = false
        ): Boolean {
            // A stopped context is not reused; control falls through and a new one replaces it.
            if (::coreContext.isInitialized && !coreContext.stopped) {
                org.linphone.core.tools.Log.d("[Application] Skipping Core creation (push received? $pushReceived)")
                return false
            }

            org.linphone.core.tools.Log.i("[Application] Core context is being created ${if (pushReceived) "from push" else ""}")
            // corePreferences must already have been set by createConfig; otherwise reading this
            // lateinit property throws.
            coreContext = CoreContext(context, corePreferences.config, service, useAutoStartDescription)
            coreContext.start()
            return true
        }

        /**
         * True once any CoreContext has been assigned, even if that context has since been
         * stopped.
         */
        fun contextExists(): Boolean {
            return ::coreContext.isInitialized
        }
    }

    override fun onCreate() {
        super.onCreate()

        val appName = getString(R.string.app_name)
        Log.i("[$appName]", "Application is being created")

        createConfig(applicationContext)

        org.linphone.core.tools.Log.i("[Application] Created")


        // The SDK is initialised before the settings singleton builds its ReadCardManager builder
        // on the next line.
        ReadCardManager.init(this)

        ReadCardManagerUtil.init.initReadSettingBuilder(this)
        // 0: HMS available
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            ActivityMgr.INST.init(this)
        }
    }

    /**
     * Coil calls this to obtain the shared loader, with decoders for video frames, SVG and
     * animated images.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                add(VideoFrameDecoder.Factory())
                add(SvgDecoder.Factory())
                // On API 28 and above the ImageDecoder-based decoder is added; older versions fall
                // back to GifDecoder.
                if (Version.sdkAboveOrEqual(28)) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .memoryCache {
                // The memory cache is capped at a quarter of the memory Coil treats as available
                // to the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                // The disk cache lives in cacheDir/image_cache and is capped at 2% of available
                // disk space.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.02)
                    .build()
            }
            .build()
    }
}
