package app.card.task

import android.os.SystemClock
import app.card.task.usb.UsbApduChannel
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
                reader.extraData = response.copyOfRange(11, response.size)
                if (BytesUtils.isByteArrayAllZero(reader.extraData)) {
                    reader.extraData = ByteArray(0)
                }
            } else {
                val apduResult =
                    UsbApduChannel.instance.transceive(NFcCmd.CMD_READ_UUID).second
                uuidBytes = apduResult
                reader.extraData = ByteArray(0)
            }

            if (uuidBytes == null || uuidBytes.size != 8) {
                reader.updateState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                reader.release()
                return
            }

            val uuidHex = BytesUtils.bytesToHexString(uuidBytes)
            reader.setUuid(uuidHex)
            Constant.count = 0

            LogUtils.i("readcard", "寻卡成功UID：${reader.uuid}")
            reader.startTime = SystemClock.elapsedRealtime()
            reader.updateState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            reader.updateState(StatusCode.READCARD_START.code, "读卡中...")

            // same card as the cached data: report it without reading again
            if (Constant.isOpenLocalCache && reader.idCardData?.uuid == reader.uuid) {
                Constant.OPEN_VOICE
                reader.endTime = SystemClock.elapsedRealtime()
                reader.idCardData?.distime = SystemClock.elapsedRealtime() - reader.startTime
                reader.updateState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                reader.handler.sendEmptyMessage(1001)
                if (!reader.isBusy) {
                    reader.release()
                } else {
                    reader.releasePending = true
                }
                return
            }

            reader.idCardData = null
            if (reader.retryCount > 3) {
                LogUtils.i("readcard", "任务失败")
                reader.updateState(
                    StatusCode.READCARD_FAILE.code,
                    "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                )
                if (!reader.isBusy) {
                    reader.release()
                } else {
                    reader.releasePending = true
                }
            } else {
                reader.retryCount++
                LogUtils.i("readcard", "socket开启")
                SdkMessageQueue.queue.enqueue(reader)
            }
        } catch (e: Exception) {
            reader.updateState(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
            LogUtils.e("readcard", "未知异常${e.message}")
            if (!reader.isBusy) {
                reader.release()
            } else {
                reader.releasePending = true
            }
        }
    }
}
