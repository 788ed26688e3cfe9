package com.example.card_plugin.quzhu.api;

/**
 * A network failure whose message is shown as it is.
 */
public class NetworkException extends RuntimeException {
    public NetworkException(String message) {
        super(message);
    }
}
