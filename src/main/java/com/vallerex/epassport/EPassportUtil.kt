package com.vallerex.epassport

import android.content.Context
import android.util.Base64
import com.vallerex.bean.EPassportData
import net.sf.scuba.smartcards.CardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

/**
 * Reads an e-passport on the device (JMRTD): BAC with the MRZ access data, DG1, and with
 * readPhoto the first face image of DG2 when the chip has one.
 */
object EPassportUtil {
    interface ReadCallback {
        fun onSuccess(data: EPassportData)
        fun onFailure(msg: String)
    }

    interface LogCallback {
        fun log(msg: String)
    }

    var logCallback: LogCallback? = null

    /** Reads the chip behind service in the calling thread; size caps each READ BINARY. */
    fun startReadTask(context: Context, service: CardService, documentNumber: String, dateOfBirth: String,
                      dateOfExpiry: String, readPhoto: Boolean, size: Int, callback: ReadCallback) {
        try {
            val passport = PassportService(service, 256, minOf(size, PassportService.DEFAULT_MAX_BLOCKSIZE), false, false)
            passport.open()
            passport.sendSelectApplet(false)
            passport.doBAC(BACKey(documentNumber, dateOfBirth, dateOfExpiry))
            logCallback?.log("BAC 完成")
            val mrz = DG1File(passport.getInputStream(PassportService.EF_DG1)).mrzInfo
            val image = if (readPhoto) try {
                DG2File(passport.getInputStream(PassportService.EF_DG2)).faceInfos.firstOrNull()?.faceImageInfos?.firstOrNull()
                    ?.let { Base64.encodeToString(it.imageInputStream.readBytes(), Base64.NO_WRAP) }
            } catch (e: Exception) {
                logCallback?.log("无照片：${e.message}")
                null
            } else null
            callback.onSuccess(EPassportData(image, mrz.primaryIdentifier, mrz.secondaryIdentifier, mrz.gender.toString(),
                mrz.dateOfBirth, mrz.nationality, mrz.dateOfExpiry, mrz.documentNumber))
        } catch (e: Exception) {
            logCallback?.log("读取失败：${e.message}")
            callback.onFailure(e.message ?: "读取失败")
        }
    }
}
