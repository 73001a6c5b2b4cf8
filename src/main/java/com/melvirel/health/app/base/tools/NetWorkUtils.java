/*
 * Reports whether Wi-Fi is connected or still connecting, using the connectivity service's
 * per-type network info; when that info is absent, the answer is false.
 */
package com.melvirel.health.app.base.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类
 */
public class NetWorkUtils {

    private NetWorkUtils() {
    }

    /**
     * 是否连接了wifi
     */
    public static boolean isWifiDataEnable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnectedOrConnecting();
    }
}
