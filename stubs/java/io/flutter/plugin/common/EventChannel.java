// Stand-in for the Flutter embedding: a stream of events from the platform to Dart.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            // A repeated listen leaves the earlier sink working without onCancel, whereas Flutter
            // cancels the active stream before starting the new one.
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override public void success(Object event) { messenger.send(name, event); }

                    @Override public void error(String code, String msg, Object details) {
                        messenger.send(name, new MethodChannel.FlutterError(code, msg, details));
                    }

                    @Override public void endOfStream() { messenger.send(name, null); }
                });
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            }
            reply.reply(null);
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
