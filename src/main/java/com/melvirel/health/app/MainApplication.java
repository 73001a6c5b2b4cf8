/*
 * Application entry point that exposes itself statically and hosts React Native with
 * HealthPackage. It loads the JS bundle from a downloaded patch file when one exists, else from
 * the host's default. It also keeps the activities pushed to it so that termination can finish
 * them all.
 */
package com.melvirel.health.app;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.melvirel.health.app.base.constant.Constants;
import com.melvirel.health.app.base.tools.ToastUtils;
import com.melvirel.health.app.react.HealthPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static MainApplication instance;

    private final List<Activity> activities = new ArrayList<>();

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so the bundle is never loaded from a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new HealthPackage());
        }

        // 存在热更新补丁时加载补丁JS包
        @Override
        protected String getJSBundleFile() {
            // Checked whenever the host asks for the bundle, so a patch written before the React
            // instance is built takes effect.
            if (new File(Constants.BUNDLE_JS_FILE_PATH).exists()) {
                return Constants.BUNDLE_JS_FILE_PATH;
            }
            return super.getJSBundleFile();
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ToastUtils.init(this);
    }

    public void push(Activity activity) {
        activities.add(activity);
    }

    /**
     * 关闭所有页面
     */
    @Override
    public void onTerminate() {
        // Finishes every pushed activity, then clears the list so the finished activities are no
        // longer held.
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
        super.onTerminate();
    }
}
