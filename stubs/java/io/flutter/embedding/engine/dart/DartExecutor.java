// Stand-in for the Flutter embedding. It is the engine's messenger, and it also plays Dart's part:
// invokeMethod calls a method on a channel and completes with the reply, listen receives a stream's
// events.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Map<String, List<EventListener>> listeners = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /**
     * Listeners get each event at once on the caller's thread, whereas Flutter encodes the event
     * and hands it to Dart later.
     */
    @Override
    public synchronized void send(String channel, Object message) {
        List<EventListener> list = listeners.get(channel);
        if (list == null) return;
        for (EventListener l : new ArrayList<>(list)) l.onEvent(message);
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    public synchronized boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Dart's invokeMethod: completes with the reply, MethodChannel.NOT_IMPLEMENTED or a FlutterError. */
    public CompletableFuture<Object> invokeMethod(String channel, String method, Object arguments) {
        CompletableFuture<Object> future = new CompletableFuture<>();
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            future.complete(MethodChannel.NOT_IMPLEMENTED);
            return future;
        }
        // Arguments and replies pass as the same objects rather than encoded copies as in Flutter,
        // so a change made on one side shows on the other.
        Runnable call = () -> handler.onMessage(new MethodCall(method, arguments), future::complete);
        if (Looper.myLooper() == Looper.getMainLooper()) call.run();
        else main.post(call);
        return future;
    }

    /** Dart's receiveBroadcastStream().listen: events (or FlutterErrors) go to the listener. */
    public void listen(String channel, EventListener listener) {
        synchronized (this) {
            listeners.computeIfAbsent(channel, k -> new ArrayList<>()).add(listener);
        }
        invokeMethod(channel, "listen", null);
    }

    public void cancel(String channel) {
        synchronized (this) {
            listeners.remove(channel);
        }
        invokeMethod(channel, "cancel", null);
    }

    public interface EventListener {
        void onEvent(Object event);
    }
}
