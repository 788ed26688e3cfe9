// Stand-in for a vendor ROM class (V9100 terminals, not served): the device's key values and
// system numbers, read from its system properties.
package android.hardware;

import android.content.Context;

import java.lang.reflect.Method;

public class ControlDevice {
    public ControlDevice(Context context) {
    }

    public String getUserkey(String key) {
        return property(key);
    }

    public String getSystemNuber(int index) {
        return property("ro.control.system_number" + index);
    }

    private static String property(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "unknown");
        } catch (Exception e) {
            return "unknown";
        }
    }
}
