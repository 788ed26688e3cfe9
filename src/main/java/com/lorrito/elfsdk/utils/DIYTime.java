package com.lorrito.elfsdk.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * The card's 4-byte time, big-endian bit fields: year since 2000 (6 bits), month (4), day (5),
 * hour (5), minute (6), second (6).
 */
public class DIYTime {
    public static Date parseTime(byte[] b4) {
        int v = ((b4[0] & 0xFF) << 24) | ((b4[1] & 0xFF) << 16) | ((b4[2] & 0xFF) << 8) | (b4[3] & 0xFF);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + ((v >>> 26) & 0x3F), ((v >>> 22) & 0x0F) - 1, (v >>> 17) & 0x1F,
                (v >>> 12) & 0x1F, (v >>> 6) & 0x3F, v & 0x3F);
        return c.getTime();
    }
}
