/*
 * Sends raw command bytes to an NFC tag through the supplied Android tag technology object,
 * connecting on demand and returning the tag's reply or null. transceive picks the path by runtime
 * type and hands NfcB to transceiveNfcB, while transceiveChecked uses the shared nfcB field and
 * strips a footer from the reply. Failures are logged and reported to the shared errorListener
 * instead of thrown, so callers only see null. NfcA and NfcB connections are closed after each
 * exchange; MifareClassic and IsoDep connections stay open.
 */
package app.nfc

import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import com.vallerex.constants.LocalCmd
import com.vallerex.listener.NFCErrorListener
import com.vallerex.utils.LogUtils
import java.io.IOException

/**
 * Transceive helpers for NFC tech objects.
 */
object NfcTransceiver {
    /**
     * Tag used by transceiveChecked; while it is null that call returns null without contacting
     * any tag.
     */
    @JvmField
    var nfcB: NfcB? = null

    /**
     * Gets the exception message, or errorMessage when there is none, each time an exchange fails;
     * when null, failures are only logged.
     */
    @JvmField
    var errorListener: NFCErrorListener? = null

    fun transceive(nfc: Any, bytes: ByteArray): ByteArray? {
        var array: ByteArray? = null
        // An object of none of the four handled types matches no branch and yields null.
        when (nfc) {
            is MifareClassic -> {
                try {
                    // Connecting only when needed matters here because this branch leaves the
                    // connection open after the exchange.
                    if (!nfc.isConnected) {
                        nfc.connect()
                    }
                    if (nfc.isConnected) {
                        array = nfc.transceive(bytes)
                    }
                } catch (e: Exception) {
                    LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
                    errorListener?.onError(e.message ?: errorMessage)
                }
            }
            is NfcB -> {
                array = transceiveNfcB(nfc, bytes)
            }
            is NfcA -> {
                try {
                    if (!nfc.isConnected) {
                        nfc.connect()
                    }
                    if (nfc.isConnected) {
                        array = nfc.transceive(bytes)
                    }
                } catch (e: Exception) {
                    LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
                    errorListener?.onError(e.message ?: errorMessage)
                } finally {
                    // Closing in finally drops the connection after every NfcA exchange, so the
                    // next call has to reconnect; an exception thrown by close itself is not
                    // caught here.
                    nfc.close()
                }
            }
            is IsoDep -> {
                try {
                    if (!nfc.isConnected) {
                        nfc.connect()
                    }
                    if (nfc.isConnected) {
                        array = nfc.transceive(bytes)
                    }
                } catch (e: Exception) {
                    LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
                    errorListener?.onError(e.message ?: errorMessage)
                }
            }
        }
        return array
    }

    fun transceiveChecked(bytes: ByteArray): ByteArray? {
        try {
            val nfcB = nfcB ?: return null
            var result: ByteArray? = null
            try {
                if (!nfcB.isConnected) {
                    nfcB.connect()
                }
                if (nfcB.isConnected) {
                    result = nfcB.transceive(bytes)
                }
            } catch (e: Exception) {
                LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
                errorListener?.onError(e.message ?: errorMessage)
            } finally {
                nfcB.close()
            }
            val r = result ?: return null
            // Replies of two bytes or fewer cannot hold the footer plus a trailing byte and are
            // rejected.
            if (r.size <= 2) return null
            // A reply is accepted only when its third- and second-from-last bytes equal the first
            // two footer bytes; the copy drops those and the final byte. For a 10-byte reply,
            // indices 7 and 8 are compared and indices 0..6 are returned; a matching 3-byte reply
            // yields an empty array.
            if (r[r.size - 3] == LocalCmd.CMD_Footer[0] &&
                r[r.size - 2] == LocalCmd.CMD_Footer[1]
            ) {
                return r.copyOfRange(0, r.size - 3)
            }
            return null
        } catch (e: Exception) {
            // The outer catch also covers close() and the footer check; these errors are logged
            // but never sent to errorListener.
            LogUtils.i("NfcManager", "nfc 异常：" + e.message)
            return null
        }
    }

    /**
     * Exceptions from connect and transceive are caught inside, so an IOException can escape only
     * from close() in the finally block.
     */
    @Throws(IOException::class)
    fun transceiveNfcB(nfcB: NfcB, apdu: ByteArray): ByteArray? {
        try {
            if (!nfcB.isConnected) {
                nfcB.connect()
            }
            if (nfcB.isConnected) {
                return nfcB.transceive(apdu)
            }
        } catch (e: Exception) {
            LogUtils.i("NfcManager", "nfc APDU异常：" + e.message)
            errorListener?.onError(e.message ?: errorMessage)
        } finally {
            nfcB.close()
        }
        return null
    }

    /**
     * Fallback text passed to errorListener when an exception carries no message.
     */
    private const val errorMessage = "nfc error"
}
