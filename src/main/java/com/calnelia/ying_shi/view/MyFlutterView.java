/*
 * Shows a native Android TextView inside Flutter as a platform view, and getView returns that one
 * instance. When the creation params carry a "text" key, the constructor sets its string form as
 * the label and shows a short Toast on tap.
 */
package com.calnelia.ying_shi.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class MyFlutterView implements PlatformView {
    private final TextView textView;

    public MyFlutterView(Context context, BinaryMessenger messenger, int viewId, Map<String, Object> creationParams) {
        textView = new TextView(context);

        // Without params or without a "text" key, the view stays blank and has no click handler.
        if (creationParams != null && creationParams.containsKey("text")) {
            textView.setText(creationParams.get("text").toString());

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(textView.getContext(), "点击了FlutterView", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public View getView() {
        // Returns the same TextView on every call, so Flutter embeds the instance built in the
        // constructor.
        return textView;
    }

    @Override
    public void dispose() {
    }
}
