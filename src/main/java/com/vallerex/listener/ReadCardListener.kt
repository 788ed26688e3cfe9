package com.vallerex.listener

import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData

/**
 * Results of a read; a listener overrides only the callbacks for the cards it cares about.
 */
interface ReadCardListener {
    fun onReadCardState(status: Int, msg: String?) {}

    fun onReadIDCardSuccess(bean: IdCardData) {}

    fun onReadICCardSuccess(cardNum: String?, cardType: Int) {}

    fun onReadPassportSuccess(data: EPassportData) {}

    /** A card the reader found but did not read; the caller goes on with its own APDUs. */
    fun onAPDUFindCardSuccess(data: ByteArray) {}

    /** The reader's check of a finger against the card's fingerprint. */
    fun onCheckFP(success: Boolean, msg: String, data: ByteArray) {}

    fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {}
}
