package com.melvirel.ble.module.util;

import java.math.BigDecimal;

public class StringUtil {

    // 保留1位小数
    public static String formatTo1(double d) {
        // Rounds the exact binary value of d, so 2.25 gives "2.3" but 0.15, stored just below,
        // gives "0.1".
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        return bd.toString();
    }
}
