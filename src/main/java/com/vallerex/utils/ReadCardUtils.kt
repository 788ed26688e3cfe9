package com.vallerex.utils

import android.graphics.Color
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.jni.IotUtils
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.listener.ReadCardListener
import draraTra.draraTra.readcard.RequestBuilder

object ReadCardUtils {
    /**
     * A decode-server request for one step of an ID-card read: the step (-1 DN, 1 UID and
     * authentication, 3/4/5 files 11/12/13, 6 fingerprint, 7 no fingerprint, 8 all files merged)
     * goes first in the encoded data, and the request names the photo decoding wanted.
     */
    fun socketCmd(cmd: Int, data: ByteArray): String? =
        RequestBuilder.buildRequestBody(byteArrayOf(cmd.toByte()) + data, Constant.decodeImageType.codeTypeName)

    /**
     * One command to the serial reader board (slot 0 of the board): its answer, checked as the
     * board gives it: an echo of the command and 00 for the DN and authentication steps (0..2), the
     * file itself for the sector reads (3..6); null when the board failed or said nothing.
     */
    fun localCmdSerialPort(slot: Int, step: Int, cmd: ByteArray): ByteArray? =
        checkBoardReply(step, cmd, IotUtils.request(cmd, 2000))

    /** A board command over USB: its answer, checked as the serial board's is. */
    fun localCmdUsb(slot: Int, step: Int, cmd: ByteArray): ByteArray? =
        checkBoardReply(step, cmd, UsbHidDevice.instance.request(cmd, if (step >= 3) LocalCmd.CMD_READ_LENGTH[step] else 64))

    /** An XZKJ reader command's data; a file must have its whole length. */
    fun localCmdUsbXZKJ(slot: Int, step: Int, cmd: ByteArray): ByteArray? =
        UsbHidDeviceXZKJ.getInstance().request(cmd, 2000)?.takeIf { step < 3 || it.size == LocalCmd.CMD_READ_LENGTH[step] }

    fun checkBoardReply(step: Int, cmd: ByteArray, reply: ByteArray?): ByteArray? = when {
        reply == null -> null
        step >= 3 -> reply.takeIf { it.size == LocalCmd.CMD_READ_LENGTH[step] }
        reply.size >= 2 && reply[0] == cmd[0] && reply[1].toInt() == 0 -> reply
        else -> null
    }

    /**
     * After a card is handed over: with delIdCardPhotoWhiteBg on, the photo's white background is
     * made transparent.
     */
    fun idCardPhoto(data: IdCardData, listener: ReadCardListener?) {
        val bitmap = data.bitmap ?: return
        if (!Constant.delIdCardPhotoWhiteBg || bitmap.isRecycled) return
        val out = bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true) ?: return
        val pixels = IntArray(out.width * out.height)
        out.getPixels(pixels, 0, out.width, 0, 0, out.width, out.height)
        for (i in pixels.indices) {
            val p = pixels[i]
            if (Color.red(p) > 240 && Color.green(p) > 240 && Color.blue(p) > 240) pixels[i] = Color.TRANSPARENT
        }
        out.setPixels(pixels, 0, out.width, 0, 0, out.width, out.height)
        data.bitmap = out
    }
}
