// Stand-in for an NFC card (a device): it plays the tag service behind android.nfc.Tag, so that
// NfcB, IsoDep, NfcA and MifareClassic objects of the real framework talk to the card model in
// answer().
package standin.nfc

import android.content.Intent
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.os.Bundle

abstract class SimulatedTag(val uid: ByteArray) : INfcTag.Stub() {
    /** A removed card answers nothing; its tag reports "Tag was lost". */
    @Volatile
    var present = true

    abstract val techs: IntArray
    abstract val techExtras: Array<Bundle?>

    /** The card's answer to one command; null when the card refuses it (the reader sees a failure). */
    abstract fun answer(command: ByteArray): ByteArray?

    /** The card as Android discovers it; each tap is a new discovery. */
    val tag: Tag get() = Tag(uid, techs, techExtras, 1, 0L, this)

    /** The intent Android delivers for a tapped card. */
    fun tapIntent(): Intent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_TAG, tag)
        .putExtra(NfcAdapter.EXTRA_ID, uid)

    override fun connect(nativeHandle: Int, technology: Int): Int = if (present) 0 else -1
    override fun reconnect(nativeHandle: Int): Int = if (present) 0 else -1
    override fun getTechList(nativeHandle: Int): IntArray = techs
    override fun isNdef(nativeHandle: Int): Boolean = false
    override fun isPresent(nativeHandle: Int): Boolean = present

    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult =
        if (!present) TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        else answer(data)?.let { TransceiveResult(TransceiveResult.RESULT_SUCCESS, it) }
            ?: TransceiveResult(TransceiveResult.RESULT_FAILURE, null)

    override fun ndefRead(nativeHandle: Int): NdefMessage? = null
    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage?): Int = -1
    override fun ndefMakeReadOnly(nativeHandle: Int): Int = -1
    override fun ndefIsWritable(nativeHandle: Int): Boolean = false
    override fun formatNdef(nativeHandle: Int, key: ByteArray?): Int = -1
    override fun rediscover(nativeHandle: Int): Tag? = null
    override fun setTimeout(technology: Int, timeout: Int): Int = 0
    override fun getTimeout(technology: Int): Int = 1000
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int): Boolean = false
    override fun getMaxTransceiveLength(technology: Int): Int = 4096
    override fun getExtendedLengthApdusSupported(): Boolean = true
    override fun isTagUpToDate(cookie: Long): Boolean = true

    companion object {
        const val NFC_A = 1
        const val NFC_B = 2
        const val ISO_DEP = 3
        const val MIFARE_CLASSIC = 8

        val SW_OK = byteArrayOf(0x90.toByte(), 0x00)

        fun sw(sw1: Int, sw2: Int) = byteArrayOf(sw1.toByte(), sw2.toByte())

        fun nfcBExtras() = Bundle().apply {
            putByteArray("appdata", ByteArray(4))
            putByteArray("protinfo", ByteArray(3))
        }

        fun nfcAExtras(sak: Int) = Bundle().apply {
            putShort("sak", sak.toShort())
            putByteArray("atqa", byteArrayOf(0x04, 0x00))
        }

        fun isoDepExtras(historicalBytes: ByteArray) = Bundle().apply {
            putByteArray("histbytes", historicalBytes)
        }
    }
}
