/*
 * Initializes the Umeng sharing API for the activity by fetching its instance, whose result is
 * discarded.
 */
package com.melvirel.health.app.react;

import android.app.Activity;

import com.umeng.socialize.UMShareAPI;

public class ShareModule {

    private ShareModule() {
    }

    /**
     * 初始化友盟分享
     */
    public static void initSocialSDK(Activity activity) {
        UMShareAPI.get(activity);
    }
}
