package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for React Native's ReactActivity (the bridge needs a native JS engine that cannot load
 * in the JVM). On create it asks for the main component's name and starts the application's
 * ReactNativeHost; it renders nothing.
 */
public abstract class ReactActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unused here; React Native mounts the component of that name.
        getMainComponentName();
        ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    protected String getMainComponentName() {
        return null;
    }
}
