package com.vallerex.bean

import android.graphics.Bitmap

/**
 * A decoded ID card as the decode server (or a SAM module) gives it; the transient fields are
 * filled on the device.
 */
class IdCardData {
    var name: String? = null
    var id: String = ""
    var sex: String = ""
    var nation: String? = null
    var birthday: String? = null
    var address: String? = null
    var issue: String = ""
    var startDate: String = ""
    var endDate: String = ""
    var type: Int = 0
    var nameChinese: String = ""
    var nameEnglish: String = ""
    var nationlity: String = ""
    var fingerPrint: ByteArray = ByteArray(0)
    /** Base64 of the photo the card holds. */
    var image: String? = null
    var requestId: String? = null

    @Transient
    var bitmap: Bitmap? = null
    @Transient
    var distime: Long = 0
    @Transient
    var dn: String = ""
    @Transient
    var uuid: String = ""
    @Transient
    var fingerPrintData: String? = null

    override fun toString(): String =
        "IdCardData(name=$name, id=$id, sex=$sex, nation=$nation, birthday=$birthday, address=$address, " +
                "issue=$issue, startDate=$startDate, endDate=$endDate, type=$type)"
}
