// Stand-in for JPush's Android SDK: the device's registration id (made once, kept in the app's
// preferences) and the connection changes the SDK reports to the app's receiver.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.service.JPushMessageReceiver;

import java.security.SecureRandom;

public class JPushInterface {
    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        String rid = prefs.getString("rid", null);
        if (rid == null) {
            StringBuilder sb = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 18; i++) sb.append(Integer.toHexString(random.nextInt(16)));
            rid = sb.toString();
            prefs.edit().putString("rid", rid).apply();
        }
        return rid;
    }

    /** What the SDK does when its push connection comes up or goes down. */
    public static void reportConnection(Context context, boolean connected) {
        Intent intent = new Intent(JPushMessageReceiver.ACTION)
                .addCategory(context.getPackageName())
                .setPackage(context.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_CONNECTED, connected);
        context.sendBroadcast(intent);
    }
}
