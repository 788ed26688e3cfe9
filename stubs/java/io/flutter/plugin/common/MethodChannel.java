// Stand-in for the Flutter embedding: a named channel of method calls. As in Flutter, a reply must
// be sent on the main thread and only once.
package io.flutter.plugin.common;

import android.os.Looper;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            Result result = new Result() {
                private boolean done;

                private void answer(Object value) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                                + Thread.currentThread().getName());
                    }
                    if (done) throw new IllegalStateException("Reply already submitted");
                    done = true;
                    // Any object passes unencoded, whereas Flutter's standard codec rejects values
                    // it cannot encode, such as arbitrary Java objects.
                    reply.reply(value);
                }

                @Override public void success(Object value) { answer(value); }

                @Override public void error(String code, String msg, Object details) {
                    answer(new FlutterError(code, msg, details));
                }

                @Override public void notImplemented() { answer(NOT_IMPLEMENTED); }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // The error carries null details, whereas Flutter also sends the exception's stack
                // trace to Dart.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    /** What Dart receives when no handler implements the method. */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override public String toString() { return "MissingPluginException"; }
    };

    /** What Dart receives from Result.error. */
    public static final class FlutterError {
        public final String code;
        public final String message;
        public final Object details;

        FlutterError(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override public String toString() { return "FlutterError(" + code + ", " + message + ")"; }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
