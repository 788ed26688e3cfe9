/*
 * Passes each passport-reading log line to the app log under tag epassport.
 */
package app.readcard.session

import com.vallerex.epassport.EPassportUtil
import com.vallerex.utils.LogUtils

class EPassportLogCallback : EPassportUtil.LogCallback {
    override fun log(msg: String) {
        LogUtils.i("epassport", msg)
    }
}
