/*
 * Checks, in order, whether the device has an NFC adapter, whether the app holds the NFC
 * permission, and whether NFC is switched on, stopping at the first failure. Each outcome is an
 * NfcCheckResult with a status code from 0 to 3. checkNfc flattens that result into a string-keyed
 * map for callers such as NFCActivity.
 */
package com.calnelia.boss_client_flutter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter

import androidx.core.content.ContextCompat

object ReadCardHelper {

    /**
     * 检查 NFC 状态
     */
    fun checkNfc(context: Context): Map<String, Any> {
        val checkResult = checkNfcSupport(context)
        val nfcStatusMap = convertNFCStatusToMap(checkResult)
        return nfcStatusMap
    }

    /**
     * 检查 NFC 支持状态
     */
    fun checkNfcSupport(context: Context): NfcCheckResult {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)

        // 1. 设备是否支持 NFC
        if (nfcAdapter == null) {
            // A missing adapter returns code 3 at once, skipping the permission and enabled
            // checks.
            return NfcCheckResult(
                isSupported = false,
                errorMsg = "设备不支持NFC功能!",
                statusCode = 3
            )
        }

        // 2. 权限是否已申请
        val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            // Code 2 leaves isPermissionGranted and isNfcEnabled at their false defaults.
            return NfcCheckResult(
                isSupported = true,
                errorMsg = "应用未获得NFC权限!",
                statusCode = 2
            )
        }

        // 3. NFC 是否已开启
        val isNfcEnabled = nfcAdapter.isEnabled
        return if (isNfcEnabled) {
            // NFC 功能已开启
            NfcCheckResult(
                isSupported = true,
                isPermissionGranted = true,
                isNfcEnabled = true,
                errorMsg = "",
                statusCode = 0
            )
        } else {
            // NFC 功能未开启
            NfcCheckResult(
                isSupported = true,
                isPermissionGranted = true,
                isNfcEnabled = false,
                errorMsg = "NFC功能未打开,请去系统设置打开！",
                statusCode = 1
            )
        }
    }

    /**
     * The defaults describe an unsupported device, so a result built with no arguments reads as
     * code 3.
     */
    data class NfcCheckResult(
        val isSupported: Boolean = false,          // 是否支持 NFC
        val isPermissionGranted: Boolean = false,  // 权限是否已申请
        val isNfcEnabled: Boolean = false,         // NFC 是否已开启
        val errorMsg: String = "",                 // 错误信息
        val statusCode: Int = 3                    // 状态码：0 已就绪，1 未开启，2 未获得权限，3 不支持
    )

    // 将检查结果转换为 Map
    fun convertNFCStatusToMap(nfcStatus: NfcCheckResult): Map<String, Any> {
        /**
         * The keys match the property names, which is how NFCActivity reads statusCode and
         * errorMsg back out.
         */
        val nfcStatusMap = mutableMapOf<String, Any>(
            "isSupported" to nfcStatus.isSupported,
            "isPermissionGranted" to nfcStatus.isPermissionGranted,
            "isNfcEnabled" to nfcStatus.isNfcEnabled,
            "errorMsg" to nfcStatus.errorMsg,
            "statusCode" to nfcStatus.statusCode
        )
        return nfcStatusMap
    }
}
