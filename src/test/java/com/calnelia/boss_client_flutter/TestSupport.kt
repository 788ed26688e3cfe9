package com.calnelia.boss_client_flutter

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.vallerex.enums.StatusCode
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, for work that other threads post to it. */
fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Dart's invokeMethod, waited for. */
fun DartExecutor.call(channel: String, method: String, arguments: Any? = null): Any? {
    val reply = invokeMethod(channel, method, arguments)
    idleUntil { reply.isDone }
    return reply.get()
}

/** The phone has NFC hardware, switched on, and the app holds the NFC permission it declares. */
fun nfcOn(context: Context): NfcAdapter {
    shadowOf(context.applicationContext as android.app.Application).grantPermissions(android.Manifest.permission.NFC)
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    val adapter = NfcAdapter.getDefaultAdapter(context)
    shadowOf(adapter).setEnabled(true)
    return adapter
}

/** The app's reader settings (read_config, as the Flutter side saves them) point at the decode server. */
fun pointReaderAt(context: Context, server: standin.server.DecodeServer, appId: String = "test-app") {
    android.provider.Settings.Secure.putString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4")
    com.vallerex.cache.SpUtlils.putString(
        ReadCardManagerUtil.READ_CONFIG_KEY,
        """{"ip":"127.0.0.1","port":${server.port},"standbyIp":"","standbyPort":0,"appid":"$appId"}"""
    )
    ReadCardManagerUtil.init.initReadSettingBuilder(context)
    com.example.card_plugin.ReadCardManagerUtil.init.initReadSettingBuilder(context)
}

/** A card tapped on the phone: Android hands its tag to the Activity holding foreground dispatch. */
fun tap(adapter: NfcAdapter, card: standin.nfc.SimulatedTag, activity: org.robolectric.android.controller.ActivityController<*>) {
    shadowOf(adapter).intent.send(activity.get(), 0, card.tapIntent())
    activity.newIntent(shadowOf(activity.get()).nextStartedActivity)
}

/**
 * Let the framework's own tag technology code run, so that connect, transceive and close reach the
 * card stand-in's tag service (Robolectric's shadows answer with canned data instead).
 */
@org.robolectric.annotation.Implements(className = "android.nfc.tech.BasicTagTechnology")
class RealTagTechnology

@org.robolectric.annotation.Implements(className = "android.nfc.tech.IsoDep")
class RealIsoDep

/** A card held to the phone while an app has NFC reader mode on: Android calls back on its own thread. */
fun tapInReaderMode(adapter: NfcAdapter, card: standin.nfc.SimulatedTag) {
    val tap = Thread { shadowOf(adapter).dispatchTagDiscovered(card.tag) }
    tap.start()
    tap.join()
}

/** Dart's call that waits for a card: the card is tapped once the app has turned reader mode on. */
fun DartExecutor.callWithTap(channel: String, method: String, arguments: Any?, adapter: NfcAdapter, card: standin.nfc.SimulatedTag?): Map<*, *> {
    val reply = invokeMethod(channel, method, arguments)
    if (card != null) {
        idleUntil { shadowOf(adapter).isInReaderMode || reply.isDone }
        if (!reply.isDone) tapInReaderMode(adapter, card)
    }
    idleUntil { reply.isDone }
    return reply.get() as Map<*, *>
}

/** Runs the main looper with its clock kept to real time, so the readers' delayed polls come due. */
fun runInRealTime(timeoutMs: Long = 20000, condition: () -> Boolean) {
    var last = System.currentTimeMillis()
    val end = last + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
        last = now
    }
}

/** What a reader reports to the app. */
class CardResults : com.vallerex.listener.ReadCardListener {
    val idCards = java.util.concurrent.CopyOnWriteArrayList<com.vallerex.bean.IdCardData>()
    val others = java.util.concurrent.CopyOnWriteArrayList<Pair<String?, Int>>()
    val states = java.util.concurrent.CopyOnWriteArrayList<Pair<Int, String?>>()
    override fun onReadIDCardSuccess(bean: com.vallerex.bean.IdCardData) { idCards.add(bean) }
    override fun onReadICCardSuccess(cardNum: String?, cardType: Int) { others.add(cardNum to cardType) }
    override fun onReadCardState(status: Int, msg: String?) { states.add(status to msg) }
    /** A card found but left to the app (recorded as its report in hex, of no card type). */
    override fun onAPDUFindCardSuccess(data: ByteArray) { others.add(com.vallerex.utils.BytesUtils.bytesToHexString(data) to -1) }
}

/** The reader of the type, with the app's settings (and the device path); its init result. */
fun initReader(type: com.vallerex.enums.ReadCardType, path: String = ""): Pair<com.vallerex.readcard.ReadCardOutMethod, Int> {
    val reader = ReadCardManagerUtil.init.readSettingBuilder.buildReadCardType(type).buildSerialPort(path, 115200).buildCreate()
    var result: Int? = null
    reader.readCardInit(object : com.vallerex.listener.InitListener { override fun onResponse(code: Int, msg: String) { result = code } })
    runInRealTime { result != null }
    return reader to result!!
}

/**
 * Starts the reader finding cards, places two ID cards on it in turn (each read to its own
 * holder's data), then the other cards (each reported), then stops and releases it.
 */
fun readCardsInTurn(reader: com.vallerex.readcard.ReadCardOutMethod, place: (standin.nfc.SimulatedTag) -> Unit,
                    idCards: List<standin.nfc.IdCardTag>, others: List<standin.nfc.SimulatedTag>): CardResults {
    val results = CardResults()
    reader.readCardStart(null, results)
    for (card in idCards) {
        Thread.sleep(300)
        place(card)
        runInRealTime { results.idCards.any { it.id == card.holder.idNumber } }
        val read = results.idCards.last { it.id == card.holder.idNumber }
        org.junit.Assert.assertEquals(listOf(card.holder.name, NATION_NAMES[card.holder.nation], card.holder.address, card.holder.endDate),
            listOf(read.name, read.nation, read.address, read.endDate))
        org.junit.Assert.assertNotNull(read.bitmap)
    }
    for (card in others) {
        Thread.sleep(300)
        val before = results.others.size
        place(card)
        runInRealTime { results.others.size > before }
    }
    reader.readCardStop()
    reader.readCardReleaseDestory()
    return results
}

/**
 * The reader's M1 jobs on the card in sector 1 with key A: a write read back, then a rekey, after
 * which the old key is refused and the new one reads.
 */
fun checkM1Jobs(reader: app.card.reader.CardReader, card: standin.nfc.MifareCard) {
    fun run(job: (ByteArray, com.vallerex.listener.ReadCardListener) -> Unit, spec: ByteArray): CardResults {
        val results = CardResults()
        job(spec, results)
        runInRealTime { results.states.any { it.first == StatusCode.READCARD_SUCCESS.code || it.first == StatusCode.READCARD_FAILE.code } }
        return results
    }
    val keyA = byteArrayOf(0x60, 0x01) + standin.nfc.MifareCard.DEFAULT_KEY
    val data = ByteArray(48) { it.toByte() }
    run({ s, l -> reader.sendApduWithIntent(s, l, null) }, keyA + data)
    org.junit.Assert.assertArrayEquals(data, card.sectorData(1))
    org.junit.Assert.assertEquals(listOf(com.vallerex.utils.BytesUtils.bytesToHexString(data) to StatusCode.CARD_M1.code),
        run({ s, l -> reader.sendApduAsync(s, l, null) }, keyA).others)

    val newA = ByteArray(6) { (0xA1 + it).toByte() }
    run({ s, l -> reader.sendApduRaw(s, l, null) }, keyA + newA + ByteArray(6) { (0xB1 + it).toByte() })
    val refused = run({ s, l -> reader.sendApduAsync(s, l, null) }, keyA)
    org.junit.Assert.assertTrue(refused.states.any { it.first == StatusCode.M1_PSW_FAIL.code } && refused.others.isEmpty())
    org.junit.Assert.assertEquals(1, run({ s, l -> reader.sendApduAsync(s, l, null) }, byteArrayOf(0x60, 0x01) + newA).others.size)
}

/** A USB reader plugged in; with granted, the app holds its permission. */
fun plugIn(reader: standin.usb.UsbReader, granted: Boolean = true) {
    val manager = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
    shadowOf(manager).addOrUpdateUsbDevice(reader.device, granted)
}

/** USB transfers reach the reader stand-in plugged in (Robolectric's own shadow only records them). */
@org.robolectric.annotation.Implements(android.hardware.usb.UsbDeviceConnection::class)
class UsbLink {
    @org.robolectric.annotation.RealObject
    lateinit var connection: android.hardware.usb.UsbDeviceConnection

    private val reader: standin.usb.UsbReader?
        get() = standin.usb.UsbReader.named(org.robolectric.util.ReflectionHelpers.getField<android.hardware.usb.UsbDevice>(connection, "mDevice").deviceName)

    @org.robolectric.annotation.Implementation
    fun claimInterface(intf: android.hardware.usb.UsbInterface, force: Boolean) = reader != null

    @org.robolectric.annotation.Implementation
    fun releaseInterface(intf: android.hardware.usb.UsbInterface) = true

    @org.robolectric.annotation.Implementation
    fun bulkTransfer(endpoint: android.hardware.usb.UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @org.robolectric.annotation.Implementation
    fun bulkTransfer(endpoint: android.hardware.usb.UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        reader?.transfer(endpoint.direction == android.hardware.usb.UsbConstants.USB_DIR_OUT, buffer, offset, length, timeout) ?: -1
}

/**
 * Reads, with its MRZ access data, a passport whose chip (the n-th, by its UID) is then placed on
 * the reader, checks that its own document number and name came back, and releases the reader.
 */
fun readPassportOn(reader: com.vallerex.readcard.ReadCardOutMethod, place: (standin.nfc.SimulatedTag) -> Unit, n: Int = 0, release: Boolean = true) {
    val mrz = standin.nfc.PassportChip.mrz("E12345678", "WANG", "XIAO MING", "CHN", "900315", net.sf.scuba.data.Gender.MALE, "300101")
    var passport: com.vallerex.bean.EPassportData? = null
    reader.readPassportStart(null, mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, object : com.vallerex.listener.ReadCardListener {
        override fun onReadPassportSuccess(data: com.vallerex.bean.EPassportData) { passport = data }
    })
    place(standin.nfc.PassportChip(byteArrayOf(8, 1, 2, (3 + n).toByte()), mrz))
    runInRealTime { passport != null }
    if (release) reader.readCardReleaseDestory()
    org.junit.Assert.assertEquals(listOf("E12345678", "WANG"), listOf(passport!!.documentNumber, passport!!.primaryIdentifier))
}

/** The nations of the test cards' holders. */
val NATION_NAMES = mapOf("11" to "满", "56" to "基诺")

/** Two ID cards of different holders (nations 11 and 56), their UIDs starting at the given byte. */
fun twoIdCards(uidStart: Int): List<standin.nfc.IdCardTag> = listOf(
    standin.nfc.IdCardTag(ByteArray(8) { (uidStart + it).toByte() }, standin.nfc.IdCardHolder("张三", "1", "11", "19900102",
        "北京市东城区景山前街4号", "110101199001021234", "北京市公安局东城分局", "20150101", "20350101")),
    standin.nfc.IdCardTag(ByteArray(8) { (uidStart + 0x10 + it).toByte() }, standin.nfc.IdCardHolder("李四", "2", "56", "19851230",
        "宁夏银川市兴庆区解放西街1号", "640104198512301228", "银川市公安局兴庆分局", "20200601", "20400601")))
