/*
 * Checks NFC readiness in a fixed order (adapter present, NFC permission granted, NFC switched on)
 * and returns at the first failing check. The result carries statusCode 3, 2, 1 or 0 respectively.
 * convertNFCStatusToMap flattens it into the map that MyReadCardManager.checkNfc returns.
 */
package com.example.card_plugin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import androidx.core.content.ContextCompat

object ReadCardHelper {

    /**
     * 检查NFC支持情况
     */
    fun checkNfcSupport(context: Context): NfcCheckResult {
        // With no adapter it returns code 3 at once, so permission and enabled state are never
        // checked and both report false.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context) ?: return NfcCheckResult(
            isSupported = false,
            isPermissionGranted = false,
            isNfcEnabled = false,
            errorMsg = "设备不支持NFC功能!",
            statusCode = 3
        )

        // An adapter with the permission denied gives code 2, and isNfcEnabled is reported false
        // without reading the adapter.
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.NFC)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return NfcCheckResult(
                isSupported = true,
                isPermissionGranted = false,
                isNfcEnabled = false,
                errorMsg = "应用未获得NFC权限!",
                statusCode = 2
            )
        }

        // Reached only with the permission granted: code 0 with an empty message when enabled, or
        // code 1 when NFC is off.
        val isNfcEnabled = nfcAdapter.isEnabled
        return NfcCheckResult(
            isSupported = true,
            isPermissionGranted = true,
            isNfcEnabled = isNfcEnabled,
            errorMsg = if (isNfcEnabled) "" else "NFC功能未打开!",
            statusCode = if (isNfcEnabled) 0 else 1
        )
    }

    /**
     * 解析NFC状态结果为Map
     */
    fun convertNFCStatusToMap(result: NfcCheckResult): Map<String, Any> {
        // Map keys match the field names, so callers read the same five values by name.
        return mutableMapOf<String, Any>().apply {
            put("isSupported", result.isSupported)
            put("isPermissionGranted", result.isPermissionGranted)
            put("isNfcEnabled", result.isNfcEnabled)
            put("errorMsg", result.errorMsg)
            put("statusCode", result.statusCode)
        }
    }

    /**
     * NFC检查结果数据类
     */
    data class NfcCheckResult(
        val isSupported: Boolean = false,
        val isPermissionGranted: Boolean = false,
        val isNfcEnabled: Boolean = false,
        val errorMsg: String = "",
        val statusCode: Int = 3 // 0:正常, 1:NFC未打开, 2:权限未获得, 3:不支持NFC
    )
}
