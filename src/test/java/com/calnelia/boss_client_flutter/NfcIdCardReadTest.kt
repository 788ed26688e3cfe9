/*
 * Tests ID card reads over NFC through both NFCActivity and the plug-in's MyReadCardManager. Each
 * test gets its own DecodeServer that accepts "test-app", and setUp points the reader at it. Tests
 * tap IdCardTag cards built from two fixed holders, with UIDs from uid, then wait for a dialog,
 * toast, media player, channel event or callback. They cover the confirm dialog and the event sent
 * to Dart, failed and incomplete reads, the success sound, what is logged, retries after server
 * errors, and the settings path over plain HTTP.
 */
package com.calnelia.boss_client_flutter

import android.app.Application
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import standin.nfc.IdCardHolder
import standin.nfc.IdCardTag
import standin.server.DecodeServer

@RunWith(RobolectricTestRunner::class)
class NfcIdCardReadTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each test instance builds a new server, so every test begins with a server of its own.
     */
    private val server = DecodeServer(setOf("test-app"))
    private val zhang = IdCardHolder("张三", "1", "56", "19900102", "北京市东城区景山前街4号", "110101199001021234",
        "北京市公安局东城分局", "20150101", "20350101")
    private val li = IdCardHolder("李四", "2", "11", "19851230", "宁夏银川市兴庆区解放西街1号", "640104198512301228",
        "银川市公安局兴庆分局", "20200601", "20400601")

    @Before
    fun setUp() = pointReaderAt(app, server)

    @After
    fun tearDown() = server.close()

    /**
     * Eight consecutive bytes starting at n; for example uid(3) is 03 through 0A. Every test
     * passes its own n.
     */
    private fun uid(n: Int) = ByteArray(8) { (n + it).toByte() }

    @Test
    fun readsTappedCardsIntoTheDialogAndSendsTheConfirmedOneToDart() {
        val adapter = nfcOn(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = main.get().flutterEngine.dartExecutor
        val events = ArrayList<Any?>()
        dart.listen("read_card_plugin/event") { events.add(it) }
        // The loop reopens NFCActivity for each holder, so event i belongs to holder i.
        for ((i, holder) in listOf(zhang, li).withIndex()) {
            assertEquals("0", dart.call("read_card_plugin", "jumpNfcToReadIDCard"))
            val screen = Robolectric.buildActivity(NFCActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
            tap(adapter, IdCardTag(uid(i), holder), screen)
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val text = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
            // Sex code 1 is shown as 男 and any other code as 女. The birthday YYYYMMDD is shown as
            // YYYY-MM-DD, for example 19900102 as 1990-01-02.
            assertTrue(text, text.contains("姓名：${holder.name}") && text.contains("性别：${if (holder.sex == "1") "男" else "女"}"))
            assertTrue(text.contains("出生年月：${holder.birthday.substring(0, 4)}-${holder.birthday.substring(4, 6)}-${holder.birthday.substring(6)}"))
            assertTrue(text.contains("身份证号码：${holder.idNumber}") && text.contains("地址：${holder.address}"))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Once the dialog is confirmed, the read arrives on read_card_plugin/event as a map
            // with code 1 and its data as a JSON string.
            idleUntil { events.size > i }
            val event = events[i] as Map<*, *>
            assertEquals(1, event["code"])
            val data = JSONObject(event["data"] as String)
            assertEquals(holder.idNumber, data.getString("idNumber"))
            assertEquals(holder.name, data.getString("name"))
            assertEquals(holder.birthday.substring(0, 4), data.getString("birthdayYear"))
            // validPeriod joins the start and end dates with a hyphen, for example
            // 20150101-20350101.
            assertEquals("${holder.startDate}-${holder.endDate}", data.getString("validPeriod"))
            assertEquals(1, data.getInt("cardType"))
            // Destroying the screen lets the next pass build a new one from a new jump.
            screen.pause().destroy()
        }
        assertEquals(2, events.size)
    }

    private fun openNfcScreen(): org.robolectric.android.controller.ActivityController<NFCActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().flutterEngine.dartExecutor.call("read_card_plugin", "jumpNfcToReadIDCard")
        return Robolectric.buildActivity(NFCActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
    }

    @Test
    fun failedAndIncompleteReadsOnlyToast() {
        val adapter = nfcOn(app)
        val screen = openNfcScreen()
        // A tag with present = false fails the read, and a holder with an empty name reads
        // incompletely. Each case only toasts, and no dialog appears in either.
        tap(adapter, IdCardTag(uid(1), zhang).apply { present = false }, screen)
        idleUntil { ShadowToast.getTextOfLatestToast()?.contains("建议您贴卡后保持1-3s") == true }
        tap(adapter, IdCardTag(uid(2), zhang.copy(name = "")), screen)
        idleUntil { ShadowToast.getTextOfLatestToast() == "卡片贴合时间太短，未识别完整，请重试！" }
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun successSoundPlaysForEachReadInARowAndNoPersonalDataIsLogged() {
        // Each success plays the sound; this one lasts 100 ms.
        val players = ArrayList<android.media.MediaPlayer>()
        // Every player reports a 100 ms duration, so idling for one second lets each sound finish.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // Once playing, as on a device: a call in the wrong state goes to the error listener.
        fun started() = players.count { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }
            .also { players.forEach { shadowOf(it).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE } }
        val adapter = nfcOn(app)
        val screen = openNfcScreen()
        for ((i, holder) in listOf(zhang, li).withIndex()) {
            tap(adapter, IdCardTag(uid(6 + i), holder), screen)
            // Exactly one player may be playing after a tap, and none after the idle, so
            // consecutive reads never play at the same time.
            idleUntil { started() == 1 }
            // The sound plays to its end before the next card.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertEquals(0, started())
        }
        // Repeats the sound check through the manager, with two reads in a row and the same rule
        // of one started player each.
        val manager = com.example.card_plugin.MyReadCardManager.getInstance(app)
        manager.initSetting()
        var ready = false
        manager.initReadCard { ok, _ -> ready = ok }
        idleUntil { ready }
        repeat(2) {
            var code: Int? = null
            // Keeps only the first callback's code, in case the callback fires more than once.
            manager.startReadCard(IdCardTag(uid(8 + it), zhang).tapIntent(), { c, _, _ -> if (code == null) code = c })
            idleUntil { code != null && started() == 1 }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        }
        manager.releaseReadCard()
        val logged = ShadowLog.getLogs().map { it.msg }
        // Neither holder's ID number, nor the second holder's name, may appear in any log message.
        assertTrue(logged.none { it.contains(zhang.idNumber) || it.contains(li.idNumber) || it.contains(li.name) })
    }

    /** The plug-in's own reader manager, as the app's: init, then read a tapped card. */
    private fun readWithPluginManager(card: IdCardTag): Triple<Int, String, String?> {
        val manager = com.example.card_plugin.MyReadCardManager.getInstance(app)
        manager.initSetting()
        var ready: Boolean? = null
        manager.initReadCard { ok, _ -> ready = ok }
        idleUntil { ready != null }
        assertTrue(ready!!)
        var result: Triple<Int, String, String?>? = null
        // result keeps only the first callback; the manager is released after it arrives.
        manager.startReadCard(card.tapIntent(), { code, msg, data -> if (result == null) result = Triple(code, msg, data) })
        idleUntil { result != null }
        manager.releaseReadCard()
        return result!!
    }

    @Test
    fun pluginManagerReadsTheSameCards() {
        val (code, _, data) = readWithPluginManager(IdCardTag(uid(3), li))
        assertEquals(1, code)
        val json = JSONObject(data!!)
        assertEquals(li.idNumber, json.getString("idNumber"))
        // The second holder's nation code 11 comes back as 满.
        assertEquals("满", json.getString("nation"))
        assertEquals(li.address, json.getString("address"))
    }

    @Test
    fun busyServerAndExpiredTokenAreRetriedWithANewLogin() {
        // The server fails its next two requests with the busy and expired-token messages. The
        // read still succeeds, with nation code 56 returned as 基诺, and login is handled twice.
        server.failNext("服务器繁忙", "token已过期")
        val (code, _, data) = readWithPluginManager(IdCardTag(uid(4), zhang))
        assertEquals(1, code)
        assertEquals(listOf(zhang.idNumber, "基诺"), JSONObject(data!!).let { listOf(it.getString("idNumber"), it.getString("nation")) })
        assertEquals(2, server.handled.count { it == "login" })
    }

    @Test
    fun decodeServerIsReachedOverHttpToo() {
        com.vallerex.cache.SpUtlils.putString(
            com.example.card_plugin.ReadCardManagerUtil.READ_CONFIG_KEY,
            """{"ip":"http://127.0.0.1","port":${server.port},"standbyIp":"","standbyPort":0,"appid":"test-app"}"""
        )
        com.example.card_plugin.ReadCardManagerUtil.init.initReadSettingBuilder(app)
        val (code, _, data) = readWithPluginManager(IdCardTag(uid(5), li))
        assertEquals(1, code)
        assertEquals(li.name, JSONObject(data!!).getString("name"))
    }
}
