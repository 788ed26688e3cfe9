/*
 * Converts between ints, floats, doubles, hex strings and byte arrays, in little-endian (low byte
 * first) or big-endian order, and can also print bytes as hex or write them to a file. Every
 * method is static and keeps no state. The offset readers do not check array length, so callers
 * must supply at least four bytes past the offset.
 */
package com.example.card_plugin.quzhu;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HexString {

    // 将int转为低字节在前，高字节在后的byte数组
    public static byte[] toLH(int n) {
        // For example, 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }

    // 将int转为高字节在前，低字节在后的byte数组
    public static byte[] toHH(int n) {
        // For example, 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
        byte[] b = new byte[4];
        b[3] = (byte) (n & 0xff);
        b[2] = (byte) (n >> 8 & 0xff);
        b[1] = (byte) (n >> 16 & 0xff);
        b[0] = (byte) (n >> 24 & 0xff);
        return b;
    }

    public static String bytesToString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder(src.length * 2);
        for (byte aSrc : src) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "FF", and each byte gives
            // exactly two uppercase digits.
            String v = String.format("%02X", aSrc & 0xFF);
            stringBuilder.append(v);
        }
        return stringBuilder.toString();
    }

    // 打印hex字符串
    public static void printHexString(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex.toUpperCase() + " , ");
        }
        System.out.println();
    }

    // 字节组转double
    public static double byteArrayToDouble(byte[] bytes) {
        long l = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Big-endian, with the first byte in the highest position; for example, 3F F0 00 00 00
            // 00 00 00 gives 1.0. Fewer than eight bytes are right-aligned.
            l |= (bytes[i] & 0xffL) << (8 * (bytes.length - i - 1));
        }
        return Double.longBitsToDouble(l);
    }

    // 字节组转为文件类型
    public static void byteArrayToFile(byte[] bytes, File file) {
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            InputStream in = new ByteArrayInputStream(bytes);
            // The buffer is as large as the input, so the loop normally copies everything in a
            // single read.
            byte[] buffer = new byte[bytes.length];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //byte[] 转int
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            int shift = (bytes.length - i - 1) * 8;
            // Big-endian; for example, {0x01, 0x00} gives 256.
            value |= (bytes[i] & 0Xff) << shift;
        }
        return value;
    }

    public static float byteArrayToFloat(byte[] byteSrc) {
        // Goes through hex text: {0x3F, 0x80, 0x00, 0x00} becomes "3F800000", parsed unsigned and
        // read as 1.0f. More than four bytes throw NumberFormatException.
        return Float.intBitsToFloat(Integer.parseUnsignedInt(bytesToString(byteSrc).trim(), 16));
    }

    /**
     * 将16进制的字符串转化为byte数组
     */
    public static byte[] toByteArray(String string) {
        String lowerCase = string.toLowerCase();
        // An odd-length string loses its last digit, so "1aF" gives the single byte 0x1A.
        final byte[] byteArray = new byte[lowerCase.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {//因为是16进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
            byte high = (byte) (Character.digit(lowerCase.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(lowerCase.charAt(k + 1), 16) & 0xff);
            // The first digit becomes the high nibble, so "a5" gives 0xA5.
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }

    /**
     * byte[]转int(低字节在前，高字节在后)
     */
    public static int bytesToInt(byte[] data, int offset) {
        int re;
        // Reads data[offset] to data[offset+3] as the inverse of toLH, so {0x78, 0x56, 0x34, 0x12}
        // at offset 0 gives 0x12345678.
        re = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
        return re;
    }

    /**
     * byte[]转int(高字节在前，低字节在后)
     */
    public static int bytesToInt2(byte[] data, int offset) {
        int re;
        // The inverse of toHH, so {0x12, 0x34, 0x56, 0x78} at offset 0 gives 0x12345678.
        re = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
        return re;
    }
}
