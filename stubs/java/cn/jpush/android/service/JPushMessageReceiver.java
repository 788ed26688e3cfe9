// Stand-in for JPush's Android SDK (cn.jpush.android.*, not served): the receiver the app extends.
// The SDK hands it its connection changes as RECEIVE_MESSAGE broadcasts; JPushInterface sends them.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_CONNECTED = "connected";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION.equals(intent.getAction()) && intent.hasExtra(EXTRA_CONNECTED)) {
            onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false));
        }
    }

    public void onConnected(Context context, boolean isConnected) {
    }
}
