// Stand-in for the Flutter embedding (io.flutter, a host that no registry serves): messages pass as
// plain objects between the platform side and the Dart side that DartExecutor plays.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Platform to Dart: delivers a message to whatever Dart listens on the channel. */
    void send(String channel, Object message);

    /** Dart to platform: the handler answers the messages Dart sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
