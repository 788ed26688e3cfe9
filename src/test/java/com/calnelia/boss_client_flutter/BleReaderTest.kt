/*
 * Tests the Bluetooth card-reader path under Robolectric: the BLE scan page, card reads through a
 * simulated ZG reader, and the frame parsing for its answers. setUp points the reader at a local
 * DecodeServer that accepts "test-app", grants the Bluetooth permissions and enables the adapter.
 * tearDown disconnects SiecomDevice and closes the server. The helper device builds bonded remote
 * devices from the shadow adapter, and connect links one through SiecomDevice before the app's
 * reader is initialised for BLE_ZG_BJ. hex turns the literal byte strings used by the tests into
 * arrays.
 */
package com.calnelia.boss_client_flutter

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.card.reader.ReaderHolder
import app.nfc.ui.DeviceListAdapter
import com.siecom.framework.device.SiecomDevice
import com.siecom.framework.device.SiecomTask
import com.vallerex.R
import com.vallerex.constants.Constant
import com.vallerex.enums.BleDeviceType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.local.ble.pages.ScanBleDevicesFragment
import com.vallerex.local.ble.zg.BleZGManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import reader.sam.ApduCommand
import standin.ble.BleZgReader
import standin.nfc.Cards
import standin.server.DecodeServer

@RunWith(RobolectricTestRunner::class)
class BleReaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private val server = DecodeServer(setOf("test-app"))

    @Before
    fun setUp() {
        pointReaderAt(app, server)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        SiecomDevice.disConnectBtDevice()
        server.close()
    }

    /**
     * Reads two hex digits per byte, so "0404" gives 0x04, 0x04. The length is halved with
     * rounding down, so an odd final digit is ignored.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * Every device is reported with the given name and as bonded. getRemoteDevice looks the device
     * up by its address.
     */
    private fun device(name: String, address: String): BluetoothDevice = adapter.getRemoteDevice(address).also {
        shadowOf(it).setName(name)
        shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
    }

    /** The ZG reader picked and connected, as the scan page does, then the reader made and initialised by the app. */
    private fun connect(zg: BleZgReader): com.vallerex.readcard.ReadCardOutMethod {
        // The callbacks are left empty. connect judges success only by the status code from
        // initReader.
        SiecomDevice.connectToBtDevice(device(zg.name, zg.address), object : SiecomTask.TaskCallback {
            override fun onStart(bundle: Bundle?) {}
            override fun onSucceed(bundle: Bundle?) {}
            override fun onError(bundle: Bundle?) {}
        })
        val (reader, code) = initReader(ReadCardType.BLE_ZG_BJ)
        assertEquals(StatusCode.ININ_OK.code, code)
        return reader
    }

    @Test
    fun scanPageTellsReadersApartRefreshesOnPullAndConnectsTheZgReader() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val zg = BleZgReader("A308-0001", "A3:08:00:00:00:01")
        // The expected types further down follow this same order: ZG_BJ_BLE_01, CSHT_BLE_02,
        // DK309, then BLE_UNKNOWN for the last scan record.
        val found = listOf(Triple(zg.name, zg.address, zg.scanRecord), Triple("CSHT", "11:22:33:44:55:01", hex("0201060AFFAA08BC01")),
            Triple("DK", "11:22:33:44:55:02", hex("0201060AFF017F5450")), Triple("Speaker", "11:22:33:44:55:03", hex("020106")))
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Permissions are denied before the fragment is added, so on its first start it cannot
        // scan.
        shadowOf(app).denyPermissions(*permissions)
        val page = ScanBleDevicesFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // The scan waits for the user's grant.
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
        shadowOf(app).grantPermissions(*permissions)
        // The grant reaches the page through its result callback with request code 100, as it
        // would after the system prompt.
        page.onRequestPermissionsResult(100, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val list = recycler.adapter as DeviceListAdapter
        // Sends every advert to every registered LE scan callback, with RSSI -50.
        fun advertise() = found.forEach { (name, address, record) ->
            shadowOf(adapter).leScanCallbacks.forEach { it.onLeScan(device(name, address), -50, record) }
        }
        fun rows(): List<Pair<String, String>> {
            // Measures the list and lays it out at 1080 by 1920, so its rows exist as child views
            // before they are read.
            recycler.measure(0, 0)
            recycler.layout(0, 0, 1080, 1920)
            return (0 until recycler.childCount).map { recycler.getChildAt(it) }.map {
                it.findViewById<android.widget.TextView>(R.id.tv_ble_name).text.toString() to it.findViewById<android.widget.TextView>(R.id.tv_ble_address).text.toString()
            }
        }
        advertise()
        assertEquals(found.map { it.first to it.second }, rows())
        assertEquals(listOf(BleDeviceType.ZG_BJ_BLE_01, BleDeviceType.CSHT_BLE_02, BleDeviceType.DK309, BleDeviceType.BLE_UNKNOWN), list.devices.map { it.type })

        // Runs the page's pull-to-refresh handler by calling the layout's private listener field.
        // The list is empty afterwards until the adverts are sent again.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh), "mListener").onRefresh()
        assertEquals(0, list.itemCount)
        advertise()
        assertEquals(4, rows().size)

        // Row 3 is the unknown device, which only toasts and keeps the page open. Row 0 is the ZG
        // reader, which connects and finishes the activity with RESULT_OK.
        recycler.getChildAt(3).performClick()
        assertEquals("暂未支持该蓝牙设备！", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        recycler.getChildAt(0).performClick()
        assertTrue(SiecomDevice.isConnected() && activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun zgReaderReadsIdCardsThroughTheDecodeServerBankAndIcCardsRefusesPassportsAndStopDisconnects() {
        val zg = BleZgReader("A308-0002", "A3:08:00:00:00:02")
        val reader = connect(zg)
        // The hardware number is the reader's address with the colons removed.
        assertEquals("A30800000002", Constant.hardwareNumber)
        val zgReader = ReaderHolder.reader!!
        val results = CardResults()
        // Places a card on the reader and starts a read. It then runs in real time until done
        // holds and the reader is ready again, so a read never overlaps the one before it.
        fun read(card: standin.nfc.SimulatedTag, done: () -> Boolean) {
            zg.place(card)
            zgReader.startCardRead(app, results)
            runInRealTime { done() && zgReader.isReaderReady() }
        }
        // Each ID card must add a result carrying its holder's ID number, and the newest result
        // must carry that holder's name.
        for (card in twoIdCards(0x40)) {
            read(card) { results.idCards.any { it.id == card.holder.idNumber } }
            assertEquals(card.holder.name, results.idCards.last().name)
        }
        // Bank and IC cards are stored in results.others as pairs of text and status code, in read
        // order. The bank card's text contains its card number.
        read(Cards.bank(hex("04998877"), "6222021234567890123", "王五", "110101198001011234", "301231", emptyList())) { results.others.size == 1 }
        assertEquals(StatusCode.CARD_BANK.code, results.others[0].second)
        assertTrue(results.others[0].first!!.contains("6222021234567890123"))
        read(Cards.ic(hex("04112233"))) { results.others.size == 2 }
        assertEquals("04112233" to StatusCode.CARD_IC.code, results.others[1])
        // A passport read is refused with a failed state rather than attempted.
        reader.readPassportStart(null, "E12345678", "900315", "300101", results)
        assertEquals(StatusCode.READCARD_FAILE.code to "暂不支持护照/通行证读取", results.states.last())
        // Stopping the read also drops the Bluetooth connection.
        reader.readCardStop()
        assertFalse(SiecomDevice.isConnected())
    }

    @Test
    fun frameRules() {
        // Answer frames: preamble, length of data and check, data, XOR of length and data; no status bytes.
        val frame = ApduCommand.wrap(hex("010203"))
        assertArrayEquals(hex("010203"), ApduCommand.parseResponse(frame)!!.second)
        // A frame that lacks its last byte fails to parse. So does a frame whose last byte is
        // replaced by 0x00, because that byte no longer matches the XOR check.
        assertNull(ApduCommand.parseResponse(frame.copyOf(frame.size - 1)))
        assertNull(ApduCommand.parseResponse(frame.copyOf(frame.size - 1) + 0x00))
        // APDU answers: total length, this part's length, the part; 90 00 alone is no data.
        assertArrayEquals(hex("D1D2"), BleZGManager.init.parseApduResponse(hex("0404D1D29000"), true))
        assertArrayEquals(ByteArray(0), BleZGManager.init.stripStatusWord(hex("9000")))
    }
}
