// Stand-in for the Flutter embedding: the listener a plug-in adds for the Activity's new intents.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }
}
