/*
 * At process start, initializes the HMS ActivityMgr with this Application, but only when HMS
 * availability returns ConnectionResult.SUCCESS.
 */
package com.calnelia.boss_client_flutter

import android.app.Application

import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.support.common.ActivityMgr

class QmdApp : Application() {
    override fun onCreate() {
        super.onCreate()

        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            ActivityMgr.INST.init(this)
        }
    }

}
