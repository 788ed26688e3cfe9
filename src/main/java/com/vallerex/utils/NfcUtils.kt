package com.vallerex.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.Build

/**
 * Foreground dispatch: while the Activity is resumed, tapped tags come to it as new intents.
 */
class NfcUtils(activity: Activity, cls: Class<*>) {
    var nfcAdapter: NfcAdapter? = null
        private set
    var pendingIntent: PendingIntent? = null
        private set

    private val filters = arrayOf(
        IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
        IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
        IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
    )
    private val techLists = arrayOf(
        arrayOf(NfcB::class.java.name),
        arrayOf(IsoDep::class.java.name),
        arrayOf(NfcA::class.java.name),
        arrayOf(MifareClassic::class.java.name)
    )

    init {
        nfcInit(activity, cls)
    }

    fun nfcInit(activity: Activity, cls: Class<*>) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        pendingIntent = PendingIntent.getActivity(
            activity, 0, Intent(activity, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags
        )
    }

    fun onResume(activity: Activity) {
        nfcAdapter?.enableForegroundDispatch(activity, pendingIntent, filters, techLists)
    }

    fun onPause(activity: Activity) {
        nfcAdapter?.disableForegroundDispatch(activity)
    }
}
