/*
 * Hosts the React Native screen named "Health" and starts the app's SDKs. onCreate registers the
 * activity with the application, runs a silent upgrade check, then initializes sharing, push and
 * analytics session settings. checkAndroidVersion runs the same check but first sets the static
 * isCheckFromReact flag. The flag makes showErrorMessage show an "already latest" toast, and both
 * result handlers clear it. getInstance exposes the activity stored in getMainComponentName, and
 * getResources keeps font scale at 1.
 */
package com.melvirel.health.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.melvirel.health.app.base.constant.Constants;
import com.melvirel.health.app.base.tools.DialogUtils;
import com.melvirel.health.app.base.tools.ProxyUtils;
import com.melvirel.health.app.base.tools.SystemUtils;
import com.melvirel.health.app.base.tools.ToastUtils;
import com.melvirel.health.app.react.PushModule;
import com.melvirel.health.app.react.ShareModule;
import com.melvirel.health.app.service.entity.UpdateBean;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class MainActivity extends ReactActivity {
    
    /**
     * Set only by checkAndroidVersion and cleared by either result handler, so the toast in
     * showErrorMessage appears only while a check started that way is pending.
     */
    private static boolean isCheckFromReact = false;
    /**
     * Assigned in getMainComponentName rather than onCreate, so it stays null until the React host
     * asks for the component name and then holds the last activity that did so.
     */
    private static MainActivity instance;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().push(this);
        // Same call as in checkAndroidVersion but without setting isCheckFromReact, so a startup
        // check that finds no update stays silent.
        ProxyUtils.getHttpProxy().checkUpgrade(this, Constants.APP_TYPE, SystemUtils.getAppVersionCode(this), SystemUtils.getUmengChannel(this));
        ShareModule.initSocialSDK(this);
        PushModule.initPushSDK(this);
        // Analytics treats a return within 1000 ms as the same session; with automatic activity
        // duration tracking turned off, the onResume and onPause calls below report this activity.
        MobclickAgent.setSessionContinueMillis(1000);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_DUM_NORMAL);
        MobclickAgent.openActivityDurationTrack(false);
        PushAgent.getInstance(this).onAppStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    public void checkAndroidVersion() {
        isCheckFromReact = true;
        ProxyUtils.getHttpProxy().checkUpgrade(this, Constants.APP_TYPE, SystemUtils.getAppVersionCode(this), SystemUtils.getUmengChannel(this));
    }
    
    protected void showErrorMessage(Integer what, String errorMessage) {
        // The toast depends on the flag, but the flag is reset in either case so a later startup
        // check cannot reuse it; the what code is only printed.
        if (isCheckFromReact) {
            ToastUtils.custom("当前已是最新版本");
        }
        isCheckFromReact = false;
        System.out.println(what);
    }
    
    protected void refreshCheckUpgrade(UpdateBean updateBean) {
        // Clears the flag before opening the dialog; updateBean must be non-null because getUrl is
        // called on it directly.
        isCheckFromReact = false;
        DialogUtils.showUpdateAppDialog(this, updateBean.getUrl());
    }
    
    public static MainActivity getInstance() {
        return instance;
    }
    
    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Captures this activity for getInstance as a side effect of the name lookup.
        instance = this;
        return "Health";
    }
    
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            // Whenever the system font scale differs from 1, it is written back to 1 on the
            // configuration and reapplied, so user font-size settings do not resize this
            // activity's layout.
            if (res.getConfiguration().fontScale != 1) {
                Configuration newConfig = res.getConfiguration();
                newConfig.fontScale = 1;
                res.updateConfiguration(newConfig, res.getDisplayMetrics());
            }
        }
        return res;
    }
    
}
