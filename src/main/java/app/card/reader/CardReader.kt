/*
 * Defines the contract for a card reader. Callers initialise it with a context and connection
 * details, start or stop reading, exchange APDU commands, and receive results through
 * ReadCardListener, InitListener or Kotlin callbacks. The nested ReaderFacade object does not go
 * through an implementation of this interface; its start methods only set the read mode of
 * SdkMessageQueue.
 */
package app.card.reader

import android.content.Context
import android.content.Intent
import draraTra.draraTra.readcard.SdkMessageQueue
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import java.io.File
import java.io.UnsupportedEncodingException

interface CardReader {
    //开启读卡
    fun startCardRead(
        ctx: Context,
        readCardListener: ReadCardListener
    )
    //关闭读卡
    fun readCardStop()
    //销毁
    fun readCardReleaseDestory()
    fun startCardDetect(
        ctx: Context,
        readCardListener: ReadCardListener)
    fun resetReader()
    //关闭或者开启自动寻卡
    fun closeOrOpenAutoFindCard(open: Boolean)
    fun checkFP(fp: Byte, outTime: Long)
    //发送APDU并获得回执
    fun sendAPDUWithReturn(
        apdu: ByteArray,
        outTime: Int): ByteArray?
    fun sendApduAsync(
        apduStr: ByteArray,
        listener: ReadCardListener, intent: Intent?)
    fun startReadCardWithIntent(ctx: Context,
                                intent: Intent,
                                listener: ReadCardListener)
    fun sendApduWithIntent(
        apduStr: ByteArray,
        listener: ReadCardListener, intent: Intent?)
    fun closeReader()
    fun disableReader()
    fun isReaderReady(): Boolean
    fun startReadPassport(ctx: Context,
                          intent: Intent,
                          documentNumberStr: String,
                          dateOfBirthStr: String,
                          dateOfExpiryStr: String,
                          listener: ReadCardListener)
    fun initReader(
        ctx: Context,
        userid: String,
        dir: File,
        outtime: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    )
    fun initReaderWithIp(
        ctx: Context,
        userid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    )
    fun stopReader()
    fun sendApduRaw(
        apduStr: ByteArray,
        listener: ReadCardListener, intent: Intent?)
    /**
     * This is declared to throw UnsupportedEncodingException, so Java callers must handle it; the
     * result arrives through callBack as a success flag and an error text.
     */
    @Throws(UnsupportedEncodingException::class)
    fun changeBleName(
        name: String,
        callBack: (
            state: Boolean, error: String
        ) -> Unit
    )
    /**
     * The voltage reaches the caller as a String through callBack, not as a return value.
     */
    fun getBLEVoltage(
        callBack: (String) -> Unit
    )

    /**
     * Each start method ignores all of its arguments and only sets SdkMessageQueue's read mode:
     * the passport read sets 1, and every other start sets 0.
     */
    object ReaderFacade {
        fun startCardRead(context: Context, readCardListener: ReadCardListener) {
            SdkMessageQueue.instance.readMode = 0
        }
        fun startReadCardWithIntent(
            context: Context, intent: Intent, readCardListener: ReadCardListener) {
            SdkMessageQueue.instance.readMode = 0
        }
        fun startReadPassport(
            context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String,
            dateOfExpiryStr: String, readCardListener: ReadCardListener) {
            // 1 is the only value that marks a passport read; the document number and dates are
            // not passed on.
            SdkMessageQueue.instance.readMode = 1
        }
        fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
            SdkMessageQueue.instance.readMode = 0
        }
        fun initReader(context: Context, appid: String, device: File, ip: String, initListener: InitListener) {
        }
        fun initReaderWithIp(context: Context, appid: String, ip: String, initListener: InitListener) {
        }
    }
}
