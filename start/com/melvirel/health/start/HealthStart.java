/*
 * Runs a user's first start end to end. An update server offering the given app version and patch
 * becomes the app's proxy, and SplashActivity is built and polled until it starts its next screen,
 * printing each new progress label on the way. MainActivity is then built from that very intent,
 * and the chosen JS bundle and any update dialog are printed. The finally block stops the server
 * even when a step fails.
 */
package com.melvirel.health.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.melvirel.health.app.MainActivity;
import com.melvirel.health.app.R;
import com.melvirel.health.app.base.constant.Constants;
import com.melvirel.health.app.ui.activity.SplashActivity;
import com.melvirel.health.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's start, run under Robolectric as a user would: the update server replacement offers
 * -Dapp.version and -Dpatch, the launcher SplashActivity fetches the patch, MainActivity opens;
 * what each screen shows is printed. Run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthStart {

    @Test
    public void start() throws Exception {
        // Both properties are required; a non-numeric app.version fails here with a
        // NumberFormatException.
        int appVersion = Integer.parseInt(Host.required("app.version"));
        String patch = Host.required("patch");
        // The bundle text carries the patch name, so an installed bundle can be traced back to
        // this run.
        UpdateServer server = new UpdateServer(appVersion, patch, "/* JS bundle, patch " + patch + " */");
        server.useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("update server: app version " + appVersion + ", patch " + patch);
        try {
            System.out.println("== SplashActivity (launcher)");
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            final TextView progress = splash.findViewById(R.id.tv_update);
            // A one-element array lets the polling lambda remember the last label printed. A label
            // is printed only while the panel is visible and its text has changed.
            final String[] shown = {""};
            Host.runUntil(() -> {
                String text = progress.getText().toString();
                if (splash.findViewById(R.id.ll_update).getVisibility() == View.VISIBLE && !text.equals(shown[0])) {
                    System.out.println("splash shows: " + text);
                    shown[0] = text;
                }
                // Polling stops once SplashActivity has queued its next activity, or after 30 s of
                // device clock.
                return shadowOf(app).peekNextStartedActivity() != null;
            }, 30_000);
            Intent next = shadowOf(app).getNextStartedActivity();
            File version = new File(Constants.BUNDLE_VERSION_FILE_PATH);
            // "none" means no version file was written.
            System.out.println("installed patch: " + (version.exists() ? Files.readString(version.toPath()) : "none"));

            // The regex drops everything up to the last dot, so
            // com.melvirel.health.app.MainActivity prints as MainActivity.
            System.out.println("== " + next.getComponent().getClassName().replaceAll(".*\\.", ""));
            // Building from the splash's own intent passes on whatever extras that intent carries.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            ReactInstanceManager react = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
            System.out.println("JS bundle: " + react.getJSBundleFile());
            System.out.println("main component: Health, activity " + (MainActivity.getInstance() == main ? "ready" : "missing"));
            Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 3_000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // No dialog within 3 s of device clock is printed as the app being up to date.
            if (dialog == null) {
                System.out.println("no update dialog: the app is up to date");
            } else {
                System.out.println("update dialog: " + Host.updateDialog(dialog));
            }
        } finally {
            server.stop();
        }
    }
}
