package com.lorrito.elfsdk.utils;

/**
 * An SDK failure with its result code.
 */
public class CustException extends Exception {
    public int Cdoe;

    public CustException(int code, String msg) {
        super(msg);
        this.Cdoe = code;
    }
}
