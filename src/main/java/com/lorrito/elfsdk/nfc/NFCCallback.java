/*
 * Hooks an NFC operation uses to get sector keys, obtain write content and report its outcome.
 */
package com.lorrito.elfsdk.nfc;

import com.lorrito.elfsdk.model.APIRst;

public interface NFCCallback {
     APIRst onAuthenticateSector();

    APIRst onWiterContent(String kpid, byte[] bytes);

    void onComplete(long cardId, String nType, int nCode, String nMsg);
}
