/*
 * Lists nearby Bluetooth devices found by both classic discovery and LE scanning, and connects to
 * the one the user taps. Results from the broadcast receiver and from onLeScan both go through
 * processFoundDevice, which drops repeat addresses, classifies each device and appends it to
 * deviceList, the list behind the adapter. Tapping a ZG_BJ_BLE_01 item bonds first if needed and
 * then connects through SiecomDevice, which reports back through this fragment's TaskCallback
 * methods; other supported types connect through Ble2Manager.connectGatt. onViewCreated registers
 * the receiver and requests permissions before startScanDevice can scan, and onDestroy undoes the
 * receiver, the scan and any pending handler posts.
 */
package com.vallerex.local.ble.pages

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.nfc.ui.DeviceListAdapter
import com.vallerex.R
import com.vallerex.bean.BleDeviceBean
import com.vallerex.enums.BleDeviceType
import com.vallerex.listener.ItemClickListener
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.ble.zg.BleZGManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.HHTipUtils
import com.vallerex.utils.LogUtils
import com.siecom.framework.device.SiecomDevice
import com.siecom.framework.device.SiecomTask
import java.util.Locale

/**
 * As LeScanCallback the fragment itself is passed to startLeScan and stopLeScan; as TaskCallback
 * it receives the results of SiecomDevice.connectToBtDevice through onStart, onSucceed and
 * onError.
 */
class ScanBleDevicesFragment : Fragment(), BluetoothAdapter.LeScanCallback, SiecomTask.TaskCallback {

    private var bluetoothAdapter: BluetoothAdapter? = null

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var recyclerView: RecyclerView

    /**
     * Holds the last tapped ZG_BJ_BLE_01 item; the bond receiver connects only to a bonded device
     * whose address matches it, and tapping any other supported type resets it to null.
     */
    private var pairingBean: BleDeviceBean? = null

    private lateinit var listAdapter: DeviceListAdapter
    /**
     * The adapter holds this same list, so every change here must be followed by a notify call on
     * listAdapter.
     */
    private val deviceList = mutableListOf<BleDeviceBean>()

    /**
     * Main-looper handler that moves GATT results onto the UI thread and ends the refresh spinner;
     * onDestroy clears its pending posts.
     */
    private var handler = Handler(Looper.getMainLooper())

    /**
     * Set only after registerReceiver succeeds, so onDestroy unregisters once and never
     * unregisters a receiver that was not registered, which Android rejects with an exception.
     */
    private var receiverRegistered = false

    private val deviceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothDevice.ACTION_FOUND == intent.action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // A discovery broadcast carries no signal strength or advertising record, so rssi
                // 0 and a null record are passed.
                processFoundDevice(device, 0, null)
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR
                )
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == intent.action) {
                val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
                // The default of -1 matches neither BOND_BONDED nor BOND_NONE, so a missing extra
                // changes nothing.
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    // Only the device the user tapped is connected after bonding; other bonds that
                    // complete are ignored here.
                    if (device?.address == pairingBean?.address) {
                        SiecomDevice.connectToBtDevice(device, this@ScanBleDevicesFragment)
                    }
                }
                // This toast is shown for any device that drops to BOND_NONE, not only the one in
                // pairingBean.
                if (bondState == BluetoothDevice.BOND_NONE) {
                    HHTipUtils.getInstance()
                        .showToast(activity, "${device?.name}配对失败")
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ble_recycleview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(context)
        swipeRefreshLayout.isRefreshing = false
        listAdapter = DeviceListAdapter(deviceList)
        recyclerView.adapter = listAdapter

        // A pull clears the list and rescans; the spinner is turned off after a fixed 1000 ms,
        // whatever state the scan is in.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            deviceList.clear()
            listAdapter.notifyDataSetChanged()
            startScanDevice()
            handler.postDelayed({
                swipeRefreshLayout.isRefreshing = false
            }, 1000)
        }

        listAdapter.itemClickListener = object : ItemClickListener {
            override fun onClickItem(view: View, position: Int) {

                // The adapter was built on deviceList, so its position indexes this list directly.
                val bleDeviceItem = deviceList[position]

                if (bleDeviceItem.type == BleDeviceType.BLE_UNKNOWN) {
                    HHTipUtils.getInstance().showToast(activity, "暂未支持该蓝牙设备！")
                    return
                }

                if (bleDeviceItem.type == BleDeviceType.ZG_BJ_BLE_01) {
                    pairingBean = bleDeviceItem
                    val blueToothDevice = bleDeviceItem.device
                    if (BleZGManager.init.isConnected()) {
                        BleZGManager.init.disConnectBtDevice()
                    }
                    // An already bonded device connects at once; otherwise createBond starts
                    // pairing and the connect happens later in deviceReceiver when BOND_BONDED
                    // arrives.
                    if (blueToothDevice.bondState == BluetoothDevice.BOND_BONDED) {
                        SiecomDevice.connectToBtDevice(blueToothDevice, this@ScanBleDevicesFragment)
                    } else {
                        // A false result means the bond request was not started, so no bond
                        // broadcast will follow.
                        if (blueToothDevice.createBond()) {
                            HHTipUtils.getInstance().showToast(activity, "配对请求成功发送")
                        } else {
                            HHTipUtils.getInstance().showToast(activity, "配对请求发送失败，请重试！")
                        }
                    }

                    return
                }


                // Cleared so that a late bond broadcast for an earlier ZG item does not start a
                // second connection.
                pairingBean = null
                HHTipUtils.getInstance().showProgressDialog(requireActivity(), "正在连接...", false)

                if (Ble2Manager.init.isConnect()) {
                    Ble2Manager.init.disconnect()
                }

                Ble2Manager.mBleDeviceType = bleDeviceItem.type

                val device = bleDeviceItem.device
                val activity = requireActivity()
                val applicationContext = activity.applicationContext

                // The callback may run off the main thread, so the fragment and activity are
                // checked before anything is posted to the handler.
                Ble2Manager.init.connectGatt(device, applicationContext, false, false) { isConnected, message ->
                    if (isDetached || isRemoving || !isAdded) return@connectGatt
                    val act = this@ScanBleDevicesFragment.activity
                    if (act == null || act.isFinishing || act.isDestroyed) return@connectGatt

                    handler.post {
                        HHTipUtils.getInstance().dismissProgressDialog()
                        if (isConnected) {
                            HHTipUtils.getInstance().showToast(act, "连接成功")
                            // On success the hosting activity closes; onDestroy then sets
                            // RESULT_OK.
                            this@ScanBleDevicesFragment.activity?.finish()
                        } else {
                            HHTipUtils.getInstance().showToast(act, "连接失败，请重试")
                        }
                    }
                }
            }
        }

        // Returning here skips receiver registration, so receiverRegistered stays false and
        // onDestroy skips unregistering.
        if (!activity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            HHTipUtils.getInstance().showToast(activity, "本机不支持低功耗蓝牙！")
            activity?.finish()
            return
        }

        // Request code 100 is matched in onRequestPermissionsResult. The answer comes
        // asynchronously, so the startScanDevice call below may stop at canScan and be started
        // again from there.
        requestPermissions(
            arrayOf(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN
            ), 100
        )
        // Uses the adapter from BluetoothManager, with the default adapter as a fallback.
        bluetoothAdapter = (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter;
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        context?.let {
            it.registerReceiver(deviceReceiver, filter)
            receiverRegistered = true
        }

        // With Bluetooth off the user is asked to enable it, and scanning then starts from
        // onActivityResult under request code 1.
        bluetoothAdapter?.let {
            if (!it.isEnabled) {
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
                return
            }
        }
        startScanDevice()
    }

    /**
     * On API 31 and above both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; below that
     * only ACCESS_FINE_LOCATION counts. For example, on API 30 with fine location granted this
     * returns true.
     */
    private fun canScan(): Boolean {
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return needed.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant results are not read here; startScanDevice checks them again through canScan.
        if (requestCode == 100 && bluetoothAdapter?.isEnabled == true) startScanDevice()
    }

    @Synchronized
    fun processFoundDevice(device: BluetoothDevice?, rssi: Int, rawRecord: ByteArray?) {
        try {
            if (isDetached || isRemoving || !isAdded) return
            if (device == null || device.name.isNullOrEmpty() || device.address.isNullOrEmpty()) return
            LogUtils.i("扫描到设备：${device.name} ${device.address}")
            // A device found by both discovery and LE scan is listed once, keeping the rssi of
            // whichever report came first.
            val existing = deviceList.firstOrNull { it.address == device.address}
            if (existing != null) return;
            // The DK309 type given here is always replaced by one of the branches below.
            val deviceItem = BleDeviceBean(device.name, device.address, rssi, BleDeviceType.DK309, device);

            // Classify by markers in the advertising record, falling back to the device name
            val hexString = BytesUtils.bytesToHexString(rawRecord).uppercase(Locale.ROOT)
            // The branches are tried in order: the record markers take precedence, and the name
            // prefix is checked only when neither marker is present.
            if (hexString.contains("AA08BC")) {
                deviceItem.setType(BleDeviceType.CSHT_BLE_02)
            }else if(hexString.contains("017F5450")){
                deviceItem.setType(BleDeviceType.DK309)
            } else if (device.name.startsWith("A308")) {
                deviceItem.setType(BleDeviceType.ZG_BJ_BLE_01);
            } else {
                deviceItem.setType(BleDeviceType.BLE_UNKNOWN)
            }

            deviceList.add(deviceItem)
            // The item was appended, so its index is size - 1.
            listAdapter.notifyItemInserted(deviceList.size - 1)
        } catch (e: Exception) {
        }
    }

    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        processFoundDevice(device, rssi, scanRecord)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 1 comes from the enable-Bluetooth prompt; result codes other than OK
            // and CANCELED are ignored.
            1 -> when (resultCode) {
                Activity.RESULT_OK -> startScanDevice()
                Activity.RESULT_CANCELED -> {
                    HHTipUtils.getInstance().showToast(activity?.applicationContext, "没有蓝牙权限")
                    activity?.finish()
                }
            }
        }
    }

    fun startScanDevice() {
        // Before the permissions are granted the scan waits for onRequestPermissionsResult.
        if (!canScan()) return
        bluetoothAdapter?.let {
            // With the adapter off, this call starts no scan.
            if (!it.isEnabled) {
                it.enable()
                context?.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } else {
                // Classic discovery and LE scanning run together; processFoundDevice merges their
                // results by address.
                it.startDiscovery()
                it.startLeScan(this)
            }
        }
    }

    fun stopScanDevice() {
        bluetoothAdapter?.let {
            it.cancelDiscovery()
            it.stopLeScan(this)
        }
    }

    /**
     * Unregistering first stops broadcasts from reaching a fragment that is being destroyed, and
     * clearing the handler drops a pending spinner reset or GATT result post.
     */
    override fun onDestroy() {
        if (receiverRegistered) {
            context?.unregisterReceiver(deviceReceiver)
            receiverRegistered = false
        }
        handler.removeCallbacksAndMessages(null)
        stopScanDevice()
        HHTipUtils.getInstance().dismissProgressDialog()
        // RESULT_OK is set on every destroy, even when no device was connected.
        activity?.setResult(Activity.RESULT_OK)
        super.onDestroy()
    }

    /**
     * Called when a SiecomDevice connection fails; it hides the dialog that onStart showed.
     */
    override fun onError(bundle: Bundle?) {
        HHTipUtils.getInstance().dismissProgressDialog()
        HHTipUtils.getInstance().showToast(activity, "连接失败")
    }

    override fun onStart(bundle: Bundle?) {
        HHTipUtils.getInstance().showProgressDialog(activity, "正在连接...", false)
    }

    /**
     * A SiecomDevice connection succeeded, so the dialog is hidden and the activity finishes with
     * RESULT_OK.
     */
    override fun onSucceed(bundle: Bundle?) {
        HHTipUtils.getInstance().dismissProgressDialog()
        HHTipUtils.getInstance().showToast(activity, "连接成功")
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }


}
