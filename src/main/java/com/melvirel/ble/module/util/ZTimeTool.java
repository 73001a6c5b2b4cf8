/*
 * Formats the current moment with a caller-given pattern, using a new formatter in the default
 * locale and time zone on each call.
 */
package com.melvirel.ble.module.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZTimeTool {

    private ZTimeTool() {
    }

    /**
     * 按pattern格式化当前时间
     */
    public static String getCurrentDateTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
