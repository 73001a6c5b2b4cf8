package com.facebook.react.bridge;

/**
 * Stand-in for React Native's ReactContextBaseJavaModule: a native module made with the
 * ReactApplicationContext.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    /**
     * The context is dropped; React Native's version keeps it for getReactApplicationContext().
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
