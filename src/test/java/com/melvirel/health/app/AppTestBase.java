/*
 * Shared Robolectric setup for the app tests. Each test gets the application, a recording
 * callback, and an UpdateServer offering version 1 with patch "1" that is used as the proxy.
 * Helpers start MainActivity, make Bluetooth usable and look up native modules from the React
 * instance.
 */
package com.melvirel.health.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.melvirel.health.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app under Robolectric with the update server replacement offering the app's own version. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected UpdateServer server;
    /** What the JS side's callback received, one entry a call. */
    protected final List<Object> received = new ArrayList<>();
    /**
     * Records only the first argument of each callback, or null for an empty call, so assertions
     * can compare plain values.
     */
    protected final Callback callback = args -> received.add(args.length == 0 ? null : args[0]);

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = serve(1, "1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected UpdateServer serve(int appVersion, String patch) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new UpdateServer(appVersion, patch, "bundle " + patch);
        server.useAsProxy();
        return server;
    }

    protected MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected void bluetoothReady() {
        // Sets both the location permission and an enabled adapter; tests that skip this helper
        // show the module asking for the one or turning on the other.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @SuppressWarnings("unchecked")
    protected <T extends NativeModule> T module(String name) {
        return (T) ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule(name);
    }
}
