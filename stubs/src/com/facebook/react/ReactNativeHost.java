package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Stand-in for React Native's ReactNativeHost: started once, it makes the native modules of
 * getPackages() and takes the JS bundle file that the app names.
 */
public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            // getUseDeveloperSupport() is never read here, though React Native passes it to its
            // instance manager's builder.
            mReactInstanceManager = new ReactInstanceManager(new ReactApplicationContext(mApplication),
                    getPackages(), getJSBundleFile());
        }
        return mReactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    /**
     * The bundle to load instead of the one packed in the app's assets; null keeps the packed one.
     */
    protected String getJSBundleFile() {
        return null;
    }
}
