/*
 * Immutable holder that groups an rtx string, a guid and an NFCCallback, all set once in the
 * constructor.
 */
package com.lorrito.elfsdk.nfc;

public class DtoNFCUtils {
    public final String rtx;
    public final NFCCallback callback;
    public final String guid;

    public DtoNFCUtils(String rtx, String guid, NFCCallback callback) {
        this.rtx = rtx;
        this.guid = guid;
        this.callback = callback;
    }
}
