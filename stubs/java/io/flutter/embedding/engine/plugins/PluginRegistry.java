// Stand-in for the Flutter embedding: the engine's plug-ins, attached to the engine and to the
// hosting Activity.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final List<NewIntentListener> intentListeners = new ArrayList<>();
    private Activity activity;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        // A plug-in of an already registered class is added and attached again, whereas Flutter
        // logs a warning and skips it.
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activity != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding());
        }
    }

    public boolean has(Class<? extends FlutterPlugin> type) {
        for (FlutterPlugin p : plugins) if (type.isInstance(p)) return true;
        return false;
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin p : plugins) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(activityBinding());
        }
    }

    /**
     * Only onDetachedFromActivity is ever called here; Flutter also uses the ForConfigChanges
     * callbacks when the Activity is recreated.
     */
    public void detachFromActivity() {
        for (FlutterPlugin p : plugins) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
        }
        intentListeners.clear();
        activity = null;
    }

    public void onNewIntent(Intent intent) {
        for (NewIntentListener l : new ArrayList<>(intentListeners)) {
            if (l.onNewIntent(intent)) return;
        }
    }

    public void removeAll() {
        for (FlutterPlugin p : plugins) p.onDetachedFromEngine(binding);
        plugins.clear();
    }

    private ActivityPluginBinding activityBinding() {
        final Activity current = activity;
        return new ActivityPluginBinding() {
            @Override public Activity getActivity() { return current; }

            @Override public void addOnNewIntentListener(NewIntentListener listener) { intentListeners.add(listener); }
        };
    }
}
