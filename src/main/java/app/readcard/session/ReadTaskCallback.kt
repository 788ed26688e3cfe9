/*
 * Turns a passport reader's result into session state. On success it stamps the read duration,
 * stores the data, reports success and posts message 1002. On failure it reports the failed state
 * with the reason appended.
 */
package app.readcard.session

import android.os.SystemClock
import com.vallerex.bean.EPassportData
import com.vallerex.enums.StatusCode
import com.vallerex.epassport.EPassportUtil

/**
 * A passport read for the session: the passport goes to its listener (message 1002).
 */
class ReadTaskCallback(private val session: ReadCardSession) : EPassportUtil.ReadCallback {
    override fun onSuccess(data: EPassportData) {
        data.duration = SystemClock.elapsedRealtime() - session.startTime
        session.passportData = data
        session.notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        // Sent after passportData is set, so its handler already finds the data.
        session.handler.sendEmptyMessage(1002)
    }

    override fun onFailure(msg: String) {
        session.notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "，" + msg)
    }
}
