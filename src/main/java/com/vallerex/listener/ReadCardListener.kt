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

    fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {}
}
