/*
 * Calls one native module method the way the JS bridge would. After granting permissions, enabling
 * the adapter and pointing the proxy at an update server, it builds MainActivity and looks the
 * module up on the React host. It fills each Callback parameter with a recorder and every other
 * parameter with the next -Dargs string, then invokes the method reflectively. It then runs the
 * looper, advertising the meter each round, until a callback arrives. Finally it prints the
 * callback values, any update dialog or toast, and whether MainActivity finished.
 */
package com.melvirel.health.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.melvirel.health.app.MainActivity;
import com.melvirel.health.stubs.BloodPressureMeter;
import com.melvirel.health.stubs.GlucoseMeter;
import com.melvirel.health.stubs.Meter;
import com.melvirel.health.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays the JS side: calls the @ReactMethod -Dmethod of the module -Dmodule that the app
 * registered, with -Dargs (comma-separated strings) and a Callback that prints what it receives.
 * -Dmeter=bp:SYS/DIA/PULSE or glucose:MG[:SERIAL] puts a meter stand-in in reach; the update
 * server replacement offers -Dapp.version (1, the app's own, unless given). Run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class JsExample {

    @Test
    public void call() throws Exception {
        String moduleName = Host.required("module");
        String methodName = Host.required("method");
        String argsText = System.getProperty("args", "");
        // An empty -Dargs gives no arguments rather than one empty string, since "".split(",")
        // yields [""]. poll hands the arguments out in order and gives null once they run out.
        LinkedList<String> args = new LinkedList<>(argsText.isEmpty() ? List.of() : Arrays.asList(argsText.split(",")));
        Application app = RuntimeEnvironment.getApplication();
        // The server offers patch "0" with empty bundle content; app.version defaults to 1.
        UpdateServer server = new UpdateServer(Integer.parseInt(System.getProperty("app.version", "1")), "0", "");
        server.useAsProxy();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("864209036781234");
        Meter meter = meter(System.getProperty("meter", ""));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Half a second of device clock lets MainActivity's startup work run before the module is
        // looked up.
        Host.runUntil(() -> false, 500);
        // The name must be one the app registered; otherwise module is null and the method lookup
        // below fails.
        NativeModule module = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModule(moduleName);
        Method method = reactMethod(module, methodName);
        final List<String> received = new ArrayList<>();
        Object[] values = new Object[method.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            // Every non-Callback parameter gets a String, so a method taking other types fails at
            // invoke. Each callback call adds one line with string values quoted: the results "ok"
            // and 3 print as "ok", 3.
            values[i] = method.getParameterTypes()[i] == Callback.class
                    ? (Callback) results -> received.add(Arrays.stream(results)
                            .map(v -> v instanceof String ? "\"" + v + "\"" : String.valueOf(v)).collect(Collectors.joining(", "))) : args.poll();
        }
        System.out.println("JS calls " + moduleName + "." + methodName + "(" + argsText + ")");
        method.invoke(module, values);
        // A method with no parameters ends the wait at once; otherwise the wait ends on the first
        // callback or after 30 s.
        Host.runUntil(() -> !received.isEmpty() || method.getParameterCount() == 0, () -> {
            if (meter != null) meter.advertise();
        }, 30_000);
        // One more second lets a dialog or toast raised after the callback appear before printing.
        Host.runUntil(() -> false, 1_000);
        System.out.println("callback receives: " + (received.isEmpty() ? "nothing" : String.join(" ", received)));
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("update dialog: " + Host.updateDialog(ShadowDialog.getLatestDialog()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("MainActivity " + (activity.isFinishing() ? "finished" : "open"));
        server.stop();
    }

    /**
     * Splitting on both ':' and '/' turns bp:120/80/72 into bp, 120, 80, 72 and glucose:110:S1
     * into glucose, 110, S1. An empty spec or an unknown type gives null, while missing or
     * non-numeric fields throw.
     */
    static Meter meter(String spec) {
        String[] parts = spec.split("[:/]");
        switch (parts[0]) {
            case "bp":
                return new BloodPressureMeter("A4:C1:38:00:00:01", Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), false);
            case "glucose":
                return new GlucoseMeter("A4:C1:38:00:00:02", Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : null);
            default:
                return null;
        }
    }

    private static Method reactMethod(NativeModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException(module.getName() + " has no @ReactMethod " + name);
    }
}
