/*
 * Reads the display width, in pixels, from the given context's resource display metrics.
 */
package com.melvirel.health.app.base.tools;

import android.content.Context;

/**
 * 屏幕工具类
 */
public class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * 屏幕宽度(像素)
     */
    public static int getPhoneWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
