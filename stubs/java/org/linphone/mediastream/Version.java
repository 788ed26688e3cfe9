// Stand-in for the Linphone SDK: the Android version check.
package org.linphone.mediastream;

import android.os.Build;

public final class Version {
    public static boolean sdkAboveOrEqual(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
