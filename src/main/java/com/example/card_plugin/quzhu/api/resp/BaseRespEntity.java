package com.example.card_plugin.quzhu.api.resp;

/**
 * The server's reply: code 200 means success, message says why not.
 */
public class BaseRespEntity {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
