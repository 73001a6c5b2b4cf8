package com.melvirel.ble.module.util;

import java.math.BigDecimal;

public class StringUtil {

    // 保留1位小数
    public static String formatTo1(double d) {
        // Rounds the decimal value of d, so 0.15 gives "0.2".
        BigDecimal bd = BigDecimal.valueOf(d);
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        return bd.toString();
    }
}
