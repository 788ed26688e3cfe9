/*
 * Drives passport reading over NFC on top of BasePassportReader. initReaderWithIp records the app id, the
 * device id and an optional server address in Constant and SpManager. startReadPassport checks the tag,
 * installs an error listener on NfcTransceiver, opens a fresh IsoDep and passes the access data to
 * the base class. beginRead then submits a ReadTask to the inherited executor, and startReadTask
 * hands this object to decodePassport as the ApduTransceiver, whose transceive sends each APDU
 * through NfcTransceiver on the current isoDep. The isoDep field is replaced on every startReadPassport
 * call.
 */
package app.sdk.reader.nfc.passport

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.SystemClock
import android.text.TextUtils
import draraTra.draraTra.readcard.SdkMessageQueue
import app.sdk.reader.base.BasePassportReader
import app.nfc.NfcTransceiver
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.NFCErrorListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.util.Locale

class NfcPassportManager : BasePassportReader(), BasePassportReader.ApduTransceiver {

    val managerTag: String = "NfcPassportManager"
    /**
     * Current tag connection; it is null until startReadPassport runs, and transceive returns null
     * while it is.
     */
    var isoDep: IsoDep? = null

    /**
     * Construction sets the global Constant.READCARD_TYPE to NFC_PASSPORT.
     */
    init { Constant.READCARD_TYPE = ReadCardType.NFC_PASSPORT }

    override fun initReaderWithIp(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        val app = context.applicationContext
        val deviceId = DevicesUtils.getDeviceId(context)
        val rs =
            if (TextUtils.isEmpty(deviceId)) StatusCode.ININ_FAILE
            else {
                // The server address is stored only when ip is non-empty and port is non-zero;
                // otherwise the earlier values stay.
                if (ip.isNotEmpty() && port != 0) {
                    Constant.SOCKETIP = ip
                    Constant.PORT = port
                    SpManager.serviceIp = ip
                    SpManager.servicePort = port
                }
                // SNH joins appid, the literal nfc and the device id with '&'; appid "a1" and
                // device id "d9" give "a1&nfc&d9".
                Constant.SNH = "$appid&nfc&$deviceId"
                SpManager.SNH = Constant.SNH
                SpManager.appid = appid
                SpManager.deviceId = deviceId
                StatusCode.ININ_OK
            }
        // The listener always receives a code: ININ_FAILE when no device id is available, ININ_OK
        // otherwise.
        initListener.onResponse(rs.code)
    }

    override fun startReadPassport(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
        super.startReadPassport(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        try {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            val techList: Array<String>? = tag?.getTechList()

            val techJson = try {
                JsonUtils.gson.toJson(techList)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                ""
            }
            LogUtils.i(managerTag, "NFC标签： $techJson")
            // Only a tag whose tech list lacks IsoDep is rejected here; a missing tech list passes
            // this check.
            if (techList != null && !techList.contains("android.nfc.tech.IsoDep")) {
                readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "不支持的标签")
                return
            }

            NfcTransceiver.errorListener = object : NFCErrorListener {
                override fun onError(error: String) {
                    val status = error.lowercase(Locale.ROOT)
                    // Matching ignores case because the message is lowercased first. Only lost-tag
                    // and out-of-date errors stop the read, clear the queue, report failure and
                    // cancel an unfinished task; other errors are ignored.
                    if (status.contains("tag was lost") || status.contains("is out of date")) {
                        readStopped = true
                        SdkMessageQueue.instance.clear()
                        sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        if (readTask != null && !readTask!!.isDone) readTask!!.cancel(true)
                    }
                }
            }

            try {
                // The previous connection is closed before the new one replaces it, and a close
                // failure is ignored so the new read still starts.
                isoDep?.close()
            } catch (e: Exception) { }

            isoDep = IsoDep.get(tag)

            setDocumentNumber(documentNumberStr)
            setDateOfBirth(dateOfBirthStr)
            setDateOfExpiry(dateOfExpiryStr)
            // The listener and access data are set before beginRead submits the task.
            readListener = readCardListener
            beginRead()
        } catch (e: Exception) {
            // Any exception during setup is reported to the listener with its message; beginRead
            // catches its own errors, so none of them reach this handler.
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    fun beginRead() {
        try {
            readStopped = false
            LogUtils.i(managerTag, "开启任务")
            if (readStopped) return
            // An unfinished earlier task is cancelled, with interruption, before a new one is
            // submitted.
            if (readTask != null && !readTask!!.isDone) readTask!!.cancel(true)

            SdkMessageQueue.instance.clear()
            // startTime is recorded just before submission and marks when this read began.
            startTime = SystemClock.elapsedRealtime()
            readTask = executor.submit(ReadTask(this, false))
        } catch (e: Exception) {
            SdkMessageQueue.instance.clear()
            // A failure while submitting reports READCARD_FAILE with the unknown-error message
            // followed by its code.
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }

    override fun startReadTask() {
        // Passes this manager so that decodePassport can send APDUs through transceive below.
        decodePassport(this)
    }

    override fun transceive(byteArray: ByteArray, timeout: Int): ByteArray? {
        // Without an open tag there is nothing to send to, so null is returned instead of calling
        // NfcTransceiver.
        if (isoDep == null) return null

        val tf = NfcTransceiver
        val rasp = tf.transceive(isoDep!!, byteArray)
        return rasp
    }

}
