/*
 * Supplies React Native with DeviceNativeModule, BloodBLEModule and SugarBLEModule, each built
 * fresh with the React context whenever the package is asked for its modules.
 */
package com.melvirel.health.app.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own native modules, handed to React Native by MainApplication.
 */
public class HealthPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new DeviceNativeModule(reactContext),
                new BloodBLEModule(reactContext), new SugarBLEModule(reactContext));
    }
}
