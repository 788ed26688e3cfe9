package app.card.reader.nfc.reader

import android.nfc.tech.IsoDep
import app.core.nfc.card.reader.CardReader
import app.nfc.NfcTransceiver
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils

/**
 * Reads a Lingnan Pass (LCT) transit card: its public information file holds the card number,
 * whose digits 5 to 8 tell the card kind.
 */
object LctCardReader {
    private val SELECT_APP = BytesUtils.hexStringToBytes("00A40000021001")
    private val READ_PUBLIC_INFO = BytesUtils.hexStringToBytes("00B095001E")

    /** The card kind for a card number: student 6604, elder 6605, other 66xx normal; -1 if not LCT. */
    fun cardType(cardNumber: String): Int {
        if (cardNumber.length < 8) return -1
        val sn = cardNumber.substring(4, 8)
        return when {
            sn == "6604" -> StatusCode.CARD_LCT_STUDENT.code
            sn == "6605" -> StatusCode.CARD_LCT_OLD.code
            sn.startsWith("66") -> StatusCode.CARD_LCT_NORMAL.code
            else -> -1
        }
    }

    /** True when the card is an LCT card, whose number and kind then went to the listener. */
    fun readCard(isoDep: IsoDep, listener: ReadCardListener): Boolean {
        if (!CardReader.isSuccess(NfcTransceiver.transceive(isoDep, SELECT_APP))) return false
        val info = NfcTransceiver.transceive(isoDep, READ_PUBLIC_INFO)
        if (!CardReader.isSuccess(info) || info!!.size < 20) return false
        val number = BytesUtils.bytesToHexString(info.copyOfRange(8, 16))
        val type = cardType(number)
        if (type == -1) return false
        listener.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        listener.onReadICCardSuccess(number, type)
        return true
    }
}
