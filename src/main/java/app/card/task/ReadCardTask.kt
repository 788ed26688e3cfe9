/*
 * Runs one card-detection pass for a CardReader. It gets an 8-byte UID, either from the response
 * frame passed in or by sending CMD_READ_UUID, and stores it on the reader. It then either replays
 * cached card data for the same UID or registers the reader with SdkMessageQueue for a fresh read.
 * The shared state lives on the reader: pendingData, uuid, startTime, idCardData, readStage and
 * idle. Most end paths call onRetry, or set idle instead when keepAlive is on.
 */
package app.card.task

import android.os.SystemClock
import draraTra.draraTra.readcard.SdkMessageQueue
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

class ReadCardTask(val reader: CardReader, val response: ByteArray?) : Runnable {
    override fun run() {
        try {
            var uuidBytes: ByteArray?
            if (response != null) {
                // bytes 3..10 hold the card UID, anything after them is extra data
                uuidBytes = response.copyOfRange(3, 11)
                // Example: a 20-byte response gives UID bytes 3 to 10 and 9 pending bytes. A
                // response shorter than 11 bytes throws and ends in the catch below.
                reader.pendingData = response.copyOfRange(11, response.size)
                if (BytesUtils.isByteArrayAllZero(reader.pendingData)) {
                    // An all-zero tail counts as no extra data.
                    reader.pendingData = ByteArray(0)
                }
            } else {
                val apduResult =
                    HexEncoder.instance().transceive(NFcCmd.CMD_READ_UUID).second
                uuidBytes = apduResult
                reader.pendingData = ByteArray(0)
            }

            // A missing or wrong-length UID always retries, even when keepAlive is set.
            if (uuidBytes == null || uuidBytes.size != 8) {
                reader.notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                reader.onRetry()
                return
            }

            val uuidHex = BytesUtils.bytesToHexString(uuidBytes)
            reader.uuid = uuidHex
            Constant.count = 0

            LogUtils.i("readcard", "寻卡成功UID：${reader.uuid}")
            reader.startTime = SystemClock.elapsedRealtime()
            reader.notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            reader.notifyReadState(StatusCode.READCARD_START.code, "读卡中...")

            // same card as the cached data: report it without reading again
            if (Constant.isOpenLocalCache && reader.idCardData?.uuid == reader.uuid) {
                Constant.OPEN_VOICE
                reader.decodeStartTime = SystemClock.elapsedRealtime()
                // Measured from the moment the card was found until the cached data is reported.
                reader.idCardData?.distime = SystemClock.elapsedRealtime() - reader.startTime
                reader.notifyReadState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                reader.handler.sendEmptyMessage(1001)
                if (!reader.keepAlive) {
                    reader.onRetry()
                } else {
                    reader.idle = true
                }
                return
            }

            // Cleared so that data from an earlier card cannot be reported for this one.
            reader.idCardData = null
            // If readStage starts at 0 and nothing resets it, four passes register the reader and
            // step the counter. The fifth pass then reports failure with SOCKET_SYS_CODE appended.
            if (reader.readStage > 3) {
                LogUtils.i("readcard", "任务失败")
                reader.notifyReadState(
                    StatusCode.READCARD_FAILE.code,
                    "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                )
                if (!reader.keepAlive) {
                    reader.onRetry()
                } else {
                    reader.idle = true
                }
            } else {
                reader.readStage++
                LogUtils.i("readcard", "socket开启")
                SdkMessageQueue.instance.register(reader)
            }
        } catch (e: Exception) {
            // Any exception is reported with its message, including the one a short response
            // throws.
            reader.notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
            LogUtils.e("readcard", "未知异常${e.message}")
            if (!reader.keepAlive) {
                reader.onRetry()
            } else {
                reader.idle = true
            }
        }
    }
}
