/*
 * Exchanges command frames with a contactless card over an IsoDep session and unpacks the replies.
 * Both read methods send fixed commands and decide each next step from the reply's last two bytes,
 * using isSuccess or isMoreData. Any exception becomes an empty array, so callers get an empty
 * result rather than an error.
 */
package app.core.nfc.card.reader;

import android.nfc.tech.IsoDep;

import com.vallerex.utils.BytesUtils;

/**
 * Provides helpers for exchanging ISO7816 commands over an {@link IsoDep} session.
 */
public final class CardReader {

    // Status word 90 00: command completed
    public static final byte[] swSuccess = new byte[]{(byte) 0x90, 0x00};
    // Status word 63 10: more data available
    public static final byte[] swMoreData = new byte[]{(byte) 0x63, 0x10};

    /**
     * Checks only the trailing two bytes, so a reply with data in front of them still passes. Null
     * or shorter than two bytes returns false before any indexing.
     */
    public static boolean isSuccess(byte[] command) {
        if (command == null
                || command.length < 2
                || !java.util.Arrays.equals(swSuccess, new byte[]{command[command.length - 2], command[command.length - 1]})) {
            return false;
        }
        return true;
    }

    public static byte[] readCardNumber(IsoDep iso) {
        byte[] b = new byte[0];
        try {
            String str = "00A4040010D1560001010001600000000100000000";
            byte[] sRsp;
            sRsp = iso.transceive(BytesUtils.hexStringToBytes(str));
            boolean isOk;
            isOk = isSuccess(sRsp);
            if (isOk) {
                str = "80CA004400";
                sRsp = iso.transceive(BytesUtils.hexStringToBytes(str));
                str = BytesUtils.bytesToHexString(sRsp);
                // Only a reply of exactly 17 bytes is cut down. Any other length, or a failed
                // first command, leaves the result empty.
                if (sRsp != null && sRsp.length == 17) {
                    b = BytesUtils.subBytesFromBeginToEnd(sRsp, 5, 15);
                }
            }
            return b;
        } catch (Exception e) {
            e.getMessage();
        }
        return new byte[0];
    }

    public static boolean isMoreData(byte[] command) {
        if (command == null
                || command.length < 2
                || !java.util.Arrays.equals(swMoreData, new byte[]{command[command.length - 2], command[command.length - 1]})) {
            return false;
        }
        return true;
    }

    /**
     * Reads data that may arrive over several replies. A plain success reply is returned without
     * its two status bytes. A more-data reply starts a loop that resends the follow-up command and
     * appends each chunk in order. For example, replies ending 63 10, 63 10, 90 00 give three
     * chunks joined in that order.
     */
    public static byte[] readAllData(IsoDep iso) {
        byte[] b = new byte[0];
        try {
            String str = "00863F0000";
            byte[] sRsp;
            sRsp = iso.transceive(BytesUtils.hexStringToBytes(str));
            boolean isOk;
            isOk = isSuccess(sRsp);
            if (isOk) {
                str = BytesUtils.bytesToHexString(sRsp);
                b = BytesUtils.subBytesFromBeginToEnd(sRsp, 0, sRsp.length - 2);
                return b;
            } else {
                isOk = isMoreData(sRsp);
                if (isOk) {
                    str = BytesUtils.bytesToHexString(sRsp);
                    b = BytesUtils.subBytesFromBeginToEnd(sRsp, 0, sRsp.length - 2);

                    str = "00863F0100";
                    sRsp = iso.transceive(BytesUtils.hexStringToBytes(str));
                    while (isMoreData(sRsp)) {
                        str = BytesUtils.bytesToHexString(sRsp);
                        byte[] bsrc = BytesUtils.subBytesFromBeginToEnd(sRsp, 0, sRsp.length - 2);
                        b = BytesUtils.concatByteArray(b, bsrc);
                        sRsp = iso.transceive(BytesUtils.hexStringToBytes("00863F0100"));
                    }
                    isOk = isSuccess(sRsp);
                    if (isOk) {
                        str = BytesUtils.bytesToHexString(sRsp);
                        byte[] bsrc = BytesUtils.subBytesFromBeginToEnd(sRsp, 0, sRsp.length - 2);
                        b = BytesUtils.concatByteArray(b, bsrc);
                        return b;
                    }
                }
                // Reached in two cases. If the first reply is neither status, the result is an
                // empty array. If the loop ends on a status other than success, the result is the
                // chunks gathered so far.
                return b;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return new byte[0];
    }
}
