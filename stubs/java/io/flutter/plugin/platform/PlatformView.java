// Stand-in for the Flutter embedding: a native view that Flutter hosts.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
