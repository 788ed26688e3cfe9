package com.vallerex.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

/**
 * The card photo, sent back by the decode server as Base64 of the picture the card holds.
 */
object ImageUtil {
    /** The photo as the card stores it, decoded on the device. */
    fun getBitmap(image: String?): Bitmap? = getBitmapNoDecode(image)

    /** A photo the server has already decoded. */
    fun getBitmapNoDecode(image: String?): Bitmap? {
        if (image.isNullOrEmpty()) return null
        return try {
            val bytes = Base64.decode(image, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }
}
