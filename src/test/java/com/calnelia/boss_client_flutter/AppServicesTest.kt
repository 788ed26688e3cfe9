package com.calnelia.boss_client_flutter

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.card.core.ReaderState
import app.card.reader.BaseCardReader
import app.card.reader.ReaderHolder
import app.network.okhttp.JsonHttpClient
import cn.jpush.android.api.JPushInterface
import com.sun.net.httpserver.HttpServer
import com.vallerex.autograde.CshtMqttService
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.encryption.md5.MD5Util
import com.vallerex.utils.LogUtils
import com.vallerex.utils.OAIDManager
import draraTra.draraTra.readcard.HttpPostCoroutine
import draraTra.draraTra.readcard.ServerConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import standin.server.FileUploadServer

@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    /**
     * Robolectric's application for the running test, whose preferences, files and settings every
     * test reads and writes.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun pushReceiverLogsTheRegistrationIdOnEachConnectionChange() {
        val out = ByteArrayOutputStream()
        val old = System.out
        // Standard output goes to a buffer so the receiver's printed lines can be counted;
        // autoflush puts each println there at once.
        System.setOut(PrintStream(out, true))
        try {
            JPushInterface.reportConnection(app, true)
            JPushInterface.reportConnection(app, false)
            // The broadcasts are delivered on the main looper, so it is idled before stdout is
            // restored, or the receiver would print after the capture ended.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        } finally {
            System.setOut(old)
        }
        // getRegistrationID returns the id kept in the jpush preferences, making it on first call,
        // so this is the line the receiver prints; two connection reports must give exactly two
        // such lines.
        val rid = "rid" + JPushInterface.getRegistrationID(app)
        assertEquals(2, out.toString().lines().count { it == rid })
    }

    /** Debian's mosquitto on a free loopback port. */
    private fun startBroker(port: Int = ServerSocket(0).use { it.localPort }): Pair<Process, Int> {
        // The broker listens only on loopback at the chosen port and admits clients without
        // credentials.
        val conf = File.createTempFile("mosquitto", ".conf").apply { writeText("listener $port 127.0.0.1\nallow_anonymous true\n") }
        // Falls back to a mosquitto found on the PATH when neither usual install path exists.
        val bin = listOf("/usr/sbin/mosquitto", "/usr/bin/mosquitto").firstOrNull { File(it).exists() } ?: "mosquitto"
        val broker = ProcessBuilder(bin, "-c", conf.path).redirectErrorStream(true).start()
        // The broker is ready once its port accepts a connection; idleUntil fails after its 15 s
        // default.
        idleUntil { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        return broker to port
    }

    @Test
    fun remoteControlServiceTakesItsCommandsOverMqtt() {
        // A var, because the broker process is replaced after the restart below while the port
        // stays the same.
        var (broker, port) = startBroker()
        val upload = FileUploadServer()
        try {
            MmkvManager.init(app, false)
            SpManager.mqttIp = "127.0.0.1"
            SpManager.mqttPort = port
            SpManager.hardwareNumber = "HW-1"
            // Constant.isMqtt and ReaderState.isUpgrading are global, so the finally block resets
            // them for later tests.
            Constant.isMqtt = true
            Constant.uploadLogUrl = upload.url + "/upload"
            LogUtils.setLogPath(app.filesDir.absolutePath + "/logs")
            val mqttService = Robolectric.setupService(MqttService::class.java)
            // Binding to MqttService now yields this Robolectric service's binder, so paho's
            // Android client gets a working service.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), mqttService.onBind(Intent()))

            // Paho calls the subscription callbacks on its own threads while the test reads the
            // list, hence the synchronized list.
            val seen = Collections.synchronizedList(ArrayList<String>())
            val dart = MqttClient("tcp://127.0.0.1:$port", "observer", MemoryPersistence())
            dart.connect()
            // The single-level wildcard matches whatever device id the service uses.
            dart.subscribe("mqtt/android/sdk/heartbeat/+") { t, m -> seen.add("$t ${String(m.payload)}") }
            dart.subscribe("csht/android/readcard/onlineLogPush/+") { t, m -> seen.add("$t ${String(m.payload)}") }

            // The app's reader start runs the service while MQTT is on.
            ReadCardManagerUtil.init.readSettingBuilder.buildCreate().readCardInit(object : com.vallerex.listener.InitListener {
                override fun onResponse(code: Int, msg: String) {}
            })
            assertEquals(CshtMqttService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            val device = SpManager.deviceId
            // Robolectric only records started services, so the service is built and started by
            // hand, with flags 0 and start id 1.
            val service = Robolectric.buildService(CshtMqttService::class.java).create().startCommand(0, 1)
            // The heartbeat carries the device id both as the topic's last level and as its
            // payload.
            idleUntil { seen.contains("mqtt/android/sdk/heartbeat/$device $device") }

            // Republishes the command at QoS 1 each round until done holds, because the service
            // may not have subscribed when the first copy is sent.
            fun command(topic: String, payload: String, done: () -> Boolean) = idleUntil {
                if (!done()) dart.publish(topic, payload.toByteArray(), 1, false)
                Thread.sleep(50)
                done()
            }
            command("csht/readcard/autograde/HW-1", "{\"upgrade\":true}") { ReaderState.isUpgrading }
            LogUtils.i("MqttTest", "写入日志")
            LogUtils.json("MqttTest", "纯文本")
            // Three lines for the upload check: plain info, json of plain text, and json of
            // malformed JSON.
            LogUtils.json("MqttTest", "{坏的")
            command("csht/device/uploadLogFile/HW-1", "upload") { upload.files.isNotEmpty() }
            val logFile = upload.files.values.first()
            // The plain text passed to json appears framed after "║ ", and the malformed text is
            // logged on a line without the LogUtils.kt location.
            assertTrue(logFile.contains("写入日志") && logFile.contains("║ 纯文本"))
            assertTrue(logFile.lines().any { it.contains("{坏的") && !it.contains("LogUtils.kt") })
            // Each round logs a fresh line, so the check passes once online logging is on and a
            // line reaches the push topic.
            command("csht/android/readcard/onlineLogConfig/$device", "true") {
                LogUtils.i("MqttTest", "在线日志")
                seen.any { it.startsWith("csht/android/readcard/onlineLogPush/$device") && it.contains("在线日志") }
            }
            // Clears, logs, then waits 300 ms; done only when no pushed message carries the
            // marker, proving that pushing stopped.
            command("csht/android/readcard/onlineLogConfig/$device", "false") {
                seen.clear()
                LogUtils.i("MqttTest", "关闭后")
                Thread.sleep(300)
                seen.none { it.contains("关闭后") }
            }

            dart.disconnect()

            // A broker restart drops the connection, and the service connects again on its retry.
            broker.destroy()
            broker.waitFor()
            // Waits until the service's client notices the dropped connection before restarting
            // the broker.
            idleUntil { service.get().client?.isConnected != true }
            broker = startBroker(port).first
            idleUntil {
                // Advancing the looper clock 5 s per round brings the service's delayed reconnect
                // attempts due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
                service.get().client?.isConnected == true
            }

            var released = false
            ReaderHolder.reader = object : BaseCardReader() {
                override fun readCardReleaseDestory() { released = true }
            }
            service.destroy()
            assertTrue(released)
        } finally {
            Constant.isMqtt = false
            ReaderState.isUpgrading = false
            upload.close()
            broker.destroy()
        }
    }

    @Test
    fun logLinesGoToTheDayFileAndOldFilesArePruned() {
        val dir = File(app.filesDir, "readlogs").apply { mkdirs() }
        // A last-modified time of zero makes this day file far older than any retention period, so
        // pruning must remove it.
        val old = File(dir, "2020-01-01_readLog.txt").apply { writeText("old"); setLastModified(0) }
        val lines = Collections.synchronizedList(ArrayList<String>())
        LogUtils.setLogPath(dir.absolutePath)
        LogUtils.setOnLogListener(object : LogUtils.OnLogListener { override fun onLog(log: String) { lines.add(log) } })
        LogUtils.i("LogTest", "一行日志")
        LogUtils.setOnLogListener(null)
        val today = File(dir, java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINESE).format(java.util.Date()) + "_readLog.txt")
        idleUntil { today.exists() && today.readText().contains("一行日志") }
        // single requires the listener to have received exactly the one line logged while it was
        // set.
        assertTrue(lines.single().contains("LogTest : ["))
        assertFalse(old.exists())
    }

    @Test
    fun deviceIdComesFromTheFirstSourceTheDeviceOffers() {
        // Each step adds a higher-priority source and asserts that the new source wins: pseudo id
        // ("20", 34 characters), then IMEI, then the oaid setting, then the serial ("10" prefix),
        // then the V9100 system number.
        fun id() = OAIDManager.init.getOAID(app)
        val pseudo = id()
        assertTrue(pseudo.startsWith("20") && pseudo.length == 34)
        shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java)).setImei("861234567890123")
        assertEquals("imei861234567890123", id())
        Settings.Global.putString(app.contentResolver, "oaid", "A1B2-C3D4")
        assertEquals("oaidA1B2-C3D4", id())
        ShadowSystemProperties.override("ro.serialno", "SN0042")
        assertTrue(id().startsWith("10SN0042"))
        // Blanking the serial lets the model-based source win.
        ShadowSystemProperties.override("ro.serialno", "")
        ShadowBuild.setModel("V9100")
        ShadowSystemProperties.override("ro.control.system_number1", "N77")
        // For model V9100 and system number N77, the hash input is "N77V9100" followed by the
        // build brand and board.
        assertEquals("40" + MD5Util.stringMD5("N77V9100" + android.os.Build.BRAND + android.os.Build.BOARD), id())
    }

    /**
     * Binds an ephemeral loopback port and answers every path with the fixed status and body after
     * draining the request; an empty body gives length 0, which HttpServer sends chunked with no
     * data.
     */
    private fun httpServer(status: Int, body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Test
    fun jsonPostAnswersTheBodyOnlyOnSuccess() {
        val client = JsonHttpClient.lazyInstance.value
        val ok = httpServer(200, "{\"ok\":1}")
        val broken = httpServer(500, "oops")
        try {
            assertEquals("{\"ok\":1}", client.postJson("http://127.0.0.1:${ok.address.port}/x", "{}"))
            // A 500 reply and a host under the reserved .invalid domain both yield the empty
            // string.
            assertEquals("", client.postJson("http://127.0.0.1:${broken.address.port}/x", "{}"))
            assertEquals("", client.postJson("http://no-such-host.invalid/x", "{}"))
        } finally {
            ok.stop(0)
            broken.stop(0)
        }
    }

    @Test
    fun loginPostAnswersTheBodyOnSuccessAndTheCodeOnFailure() {
        MmkvManager.init(app, false)
        val ok = httpServer(200, "{\"token\":\"t1\"}")
        val missing = httpServer(404, "")
        try {
            // Each server is paired with the exact callback list expected: success with the body,
            // or failure with the response code text.
            for ((server, expected) in listOf(ok to listOf(true to "{\"token\":\"t1\"}"),
                    missing to listOf(false to "responseCode = 404"))) {
                ServerConfig.getInstance().url = "http://127.0.0.1:${server.address.port}/login"
                val calls = ArrayList<Pair<Boolean, String>>()
                // runBlocking waits for the post coroutine, so every callback has been recorded
                // before the comparison.
                runBlocking { HttpPostCoroutine(ServerConfig.getInstance(), "dev-1", "", { s, r -> calls.add(s to r) }, "UTF-8").execute() }
                assertEquals(expected, calls)
            }
        } finally {
            ok.stop(0)
            missing.stop(0)
        }
    }
}
