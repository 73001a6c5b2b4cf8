/*
 * Turns a serial number's bytes into text, reading each byte as one US-ASCII character.
 */
package com.melvirel.ble.module.util;

import java.nio.charset.StandardCharsets;

public class ZDigitalTransTool {

    private ZDigitalTransTool() {
    }

    /**
     * 序列号的字节转为文本
     */
    public static String bytetoString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
