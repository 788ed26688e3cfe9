package com.example.card_plugin.quzhu.exception;

/**
 * A MIFARE card operation that failed, with its ErrorCode.
 */
public class M1CardException extends Exception {
    private final int code;

    public M1CardException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
