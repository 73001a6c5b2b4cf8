/*
 * Base for screens that fixes the setup order in onCreateView: set the layout, find the widgets,
 * configure them, then start loading. Subclasses also supply showErrorMessage, which ProxyUtils
 * calls reflectively when a request fails.
 */
package com.melvirel.health.app.ui.base;

import android.app.Activity;

/**
 * 页面基类
 */
public abstract class BaseActivity extends Activity {

    protected void onCreateView(int layoutResID) {
        setContentView(layoutResID);
        findWidgets();
        initComponent();
        asyncRetrive();
    }

    protected abstract void findWidgets();

    protected abstract void initComponent();

    protected abstract void asyncRetrive();

    protected abstract void showErrorMessage(Integer errorCode, String errorMessage);
}
