// Stand-in for the OAID library: the device's OAID and IMEI, "" when the device gives none.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceIdentifier {
    static final String OAID_SETTING = "oaid";

    public static String getOAID(Context context) {
        String oaid = Settings.Global.getString(context.getContentResolver(), OAID_SETTING);
        return oaid == null ? "" : oaid;
    }

    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
