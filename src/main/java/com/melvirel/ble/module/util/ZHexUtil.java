/*
 * Converts between hex text and byte arrays, two digits per byte with the high nibble first; the
 * output is always lowercase, while input of either case is accepted.
 */
package com.melvirel.ble.module.util;

/**
 * 十六进制字符串与byte数组互转
 */
public class ZHexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private ZHexUtil() {
    }

    /**
     * "5A0A"转为{0x5A, 0x0A}, 大小写均可
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair parses to 0-255 and is narrowed to a byte, so "ff" gives -1; an odd last
            // character is never read.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 每个byte转为两位十六进制字符, 高位在前
     */
    public static String encodeHexStr(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension: byte -1 shifted right is still -1, masked it becomes
            // 15, digit f.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }
}
