/*
 * Static helpers for empty checks, number conversion, hex encoding and timestamp text.
 */
package com.lorrito.elfsdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用方法
 */
public class CommFunc {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Numbers from JSON (Long, Double such as 2.0, Integer) and numeric text give their int value.
     */
    public static int convertToInt(Object obj) {
        if (obj instanceof Number) return ((Number) obj).intValue();
        // Other values go through their text, so "3.9" gives 3 because the cast truncates, and
        // null throws NullPointerException.
        return (int) Double.parseDouble(obj.toString().trim());
    }

    /** Upper-case hex without separators. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each pair of hex digits becomes one byte, so "0AFF" gives 0x0A, 0xFF. With
            // odd-length text, length / 2 leaves the last digit out.
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    public static String formatTimestamp(Date date) {
        // Makes a new formatter on each call, in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }
}
