/*
 * Stores values in one private shared-preferences file, reached through the application instance,
 * so it works only after the application's onCreate has run.
 */
package com.melvirel.health.app.base.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvirel.health.app.MainApplication;

/**
 * SharedPreferences工具类
 */
public class PreferUtils {

    private static final String PREFER_NAME = "health";

    private PreferUtils() {
    }

    private static SharedPreferences getPreferences() {
        return MainApplication.getInstance().getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Booleans keep their type; anything else, numbers and null included, is stored as its
        // String.valueOf text, so null becomes "null"; apply then writes to disk asynchronously.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }
}
