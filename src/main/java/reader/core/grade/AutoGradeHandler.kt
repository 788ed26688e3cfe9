package reader.core.grade

import android.content.Context
import app.card.core.ReaderState
import com.vallerex.utils.LogUtils

/**
 * The remote upgrade switch (MQTT "autograde"): a payload with "true" marks the reader firmware as
 * being upgraded, so the readers stop polling; any other payload clears it.
 */
class AutoGradeHandler private constructor() {
    fun handleMessage(context: Context, content: String) {
        ReaderState.isUpgrading = content.contains("true")
        LogUtils.i("AutoGradeHandler", "固件升级状态：${ReaderState.isUpgrading}")
    }

    companion object {
        private val instance = AutoGradeHandler()

        @JvmStatic
        fun getInstance(): AutoGradeHandler = instance
    }
}
