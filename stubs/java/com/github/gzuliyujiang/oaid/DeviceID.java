// Stand-in for the OAID library (com.github.gzuliyujiang.oaid, not served): whether the device
// offers an OAID (its vendor id service publishes one in the global settings).
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;

public class DeviceID {
    public static boolean supportedOAID(Context context) {
        String oaid = Settings.Global.getString(context.getContentResolver(), DeviceIdentifier.OAID_SETTING);
        return oaid != null && !oaid.isEmpty();
    }
}
