package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's ReactInstanceManager: holds the native modules that the JS side
 * reaches by name, and the JS bundle it would run.
 */
public class ReactInstanceManager {

    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final String mJSBundleFile;

    ReactInstanceManager(ReactApplicationContext context, List<ReactPackage> packages, String jsBundleFile) {
        // Built at once here, a repeated name replacing the earlier one; React Native builds
        // modules later and rejects repeats not marked overridable.
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                mModules.put(module.getName(), module);
            }
        }
        mJSBundleFile = jsBundleFile;
    }

    public NativeModule getNativeModule(String name) {
        return mModules.get(name);
    }

    /**
     * The bundle file taken from the host; null for the one packed in the app's assets.
     */
    public String getJSBundleFile() {
        return mJSBundleFile;
    }
}
