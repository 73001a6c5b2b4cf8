/*
 * Registers with the Umeng push agent for the given activity; the outcome is only logged, the
 * device token on success and both failure strings otherwise, so callers get nothing back.
 */
package com.melvirel.health.app.react;

import android.app.Activity;
import android.util.Log;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class PushModule {

    private PushModule() {
    }

    /**
     * 注册友盟推送
     */
    public static void initPushSDK(Activity activity) {
        PushAgent.getInstance(activity).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i("PushModule", "device token: " + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.e("PushModule", "register failed: " + s + " " + s1);
            }
        });
    }
}
