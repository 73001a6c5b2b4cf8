/*
 * Opens a URL in whatever app handles viewing it; the new-task flag lets a non-activity context,
 * such as the application, start it.
 */
package com.melvirel.health.app.base.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent工具类
 */
public class IntentUtils {

    private IntentUtils() {
    }

    /**
     * 用浏览器打开url
     */
    public static void startBrowserIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
