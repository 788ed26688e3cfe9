package com.vallerex.utils

import android.graphics.Color
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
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
