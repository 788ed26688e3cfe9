// Stand-in for the Linphone SDK: its log calls go to Android's log.
package org.linphone.core.tools;

public final class Log {
    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) sb.append(o);
        return sb.toString();
    }

    public static void i(Object... objects) { android.util.Log.i("Linphone", join(objects)); }

    public static void d(Object... objects) { android.util.Log.d("Linphone", join(objects)); }
}
