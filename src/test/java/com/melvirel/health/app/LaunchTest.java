/*
 * Drives the app's launch under Robolectric against a local update server. Each test clears the
 * bundle folder, lets SplashActivity run its hot-update check, and follows the activity it starts
 * into MainActivity and the React host's chosen JS bundle. The same server also answers the
 * proxy's hotUpgrade call directly and answers MainActivity's app-version check, whose dialog text
 * and no-wifi icon depend on the network type. The last test checks the native modules
 * MainActivity registers and that the share screens close at once. Tests share the inherited app,
 * server and helpers, so a test that replaces server also points the proxy at the new one.
 */
package com.melvirel.health.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.melvirel.health.app.base.constant.Constants;
import com.melvirel.health.app.base.constant.ErrorCode;
import com.melvirel.health.app.base.tools.FileUtils;
import com.melvirel.health.app.base.tools.ProxyUtils;
import com.melvirel.health.app.ui.activity.SplashActivity;
import com.melvirel.health.app.wxapi.WXEntryActivity;
import com.melvirel.health.start.Host;
import com.melvirel.health.stubs.UpdateServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Launch with hot update, the version check, registration and share screens. */
public class LaunchTest extends AppTestBase {

    /**
     * Creating the folder and then emptying it leaves every test with no version file, no bundle
     * and no patch archive, whatever an earlier test installed.
     */
    @Before
    public void noPatch() {
        new File(Constants.BUNDLE_FOLDER_PATH).mkdirs();
        FileUtils.delAllFile(Constants.BUNDLE_FOLDER_PATH);
    }

    /**
     * Waits up to 30 s of the device's clock for SplashActivity to start its next screen. It then
     * takes that intent off the queue with getNextStartedActivity, so a second launch in the same
     * test sees only its own start; peek alone would leave the intent queued.
     */
    private Intent launch(SplashActivity splash) throws Exception {
        Host.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30_000);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newPatchIsDownloadedAndReachesTheReactHost() throws Exception {
        // The offer is patch 3 and nothing is installed yet, so the splash must download it.
        serve(1, "3");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = launch(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The progress panel stays visible after the download, with its label at 100%.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_update).getVisibility());
        assertEquals("正在加载:100%", ((TextView) splash.findViewById(R.id.tv_update)).getText().toString());
        // The version file holds exactly the patch name "3", and the downloaded archive is gone
        // afterwards.
        assertEquals("3", new String(Files.readAllBytes(new File(Constants.BUNDLE_VERSION_FILE_PATH).toPath())));
        assertFalse(new File(Constants.BUNDLE_FOLDER_PATH + "/patch_3.zip").exists());
        // The React host reports the downloaded bundle path only once MainActivity has started.
        startMain();
        assertEquals(Constants.BUNDLE_JS_FILE_PATH,
                ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getJSBundleFile());
    }

    @Test
    public void installedPatchOpensMainWithoutDownload() throws Exception {
        serve(1, "3");
        // The installed version "3" equals the offered patch, so no download happens: the panel
        // stays hidden and no bundle file appears.
        Files.write(new File(Constants.BUNDLE_VERSION_FILE_PATH).toPath(), "3".getBytes(StandardCharsets.UTF_8));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = launch(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, splash.findViewById(R.id.ll_update).getVisibility());
        assertFalse(new File(Constants.BUNDLE_JS_FILE_PATH).exists());
        startMain();
        // A version file with no bundle file does not make the host use the downloaded path; it
        // gets none.
        assertNull(((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getJSBundleFile());
    }

    @Test
    public void failedUpdateStillOpensMain() throws Exception {
        // First case: no server at all, and the splash must still move on to MainActivity.
        server.stop();
        Intent next = launch(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Second case: the server offers patch 3 with null bundle content, so no bundle gets
        // installed, yet MainActivity still opens.
        server = new UpdateServer(1, "3", null);
        server.useAsProxy();
        next = launch(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new File(Constants.BUNDLE_JS_FILE_PATH).exists());
    }

    /** Called back by the http proxy, as the app's screens are. */
    static class Screen {
        /**
         * Codes arrive in call order; the message text is dropped.
         */
        final List<Integer> errors = new ArrayList<>();

        protected void showErrorMessage(Integer code, String message) {
            errors.add(code);
        }
    }

    @Test
    public void serverDownGivesNetworkError() throws Exception {
        server.stop();
        Screen screen = new Screen();
        // With the server down, hotUpgrade reports through screen rather than throwing. The list
        // must then hold exactly one code, ERROR_CODE_9999.
        ProxyUtils.getHttpProxy().hotUpgrade(screen, "MelviRel_Android", "1");
        Host.runUntil(() -> !screen.errors.isEmpty(), 10_000);
        assertEquals(List.of(ErrorCode.ERROR_CODE_9999), screen.errors);
    }

    @Test
    public void newerAppVersionShowsUpdateDialogWhoseConfirmOpensBrowser() throws Exception {
        // The server offers app version 2, newer than the app's own, which makes MainActivity show
        // the update dialog.
        serve(2, "1");
        // A 1.3 system font scale is set before MainActivity starts; the activity must still
        // report 1.
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity main = startMain();
        assertEquals(1f, main.getResources().getConfiguration().fontScale, 0f);
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5_000);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("发现新版本，请更新新版本", ((TextView) dialog.findViewById(R.id.tv_update_content_desc)).getText().toString());
        // The default test network is not wifi, so the no-wifi icon shows. Confirming dismisses
        // the dialog and opens the APK URL through a view intent.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_update_no_wifi).getVisibility());
        dialog.findViewById(R.id.fbtn_update_confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(UpdateServer.APK_URL, browser.getDataString());
    }

    @Test
    public void onWifiTheDialogAsksAndCancelDismisses() throws Exception {
        serve(2, "1");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected wifi network changes the dialog's question and hides the no-wifi icon;
        // pressing cancel starts no activity.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startMain();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5_000);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("是否更新应用?", ((TextView) dialog.findViewById(R.id.tv_update_content_desc)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_update_no_wifi).getVisibility());
        dialog.findViewById(R.id.fbtn_update_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainActivityRegistersTheNativeModulesAndShareScreensOpen() {
        MainActivity main = startMain();
        // getInstance must return the activity just started, and each named module must be
        // registered under that exact name.
        assertSame(main, MainActivity.getInstance());
        for (String name : new String[]{"DeviceNativeModule", "BloodBLEModule", "SugarBLEModule"}) {
            assertEquals(name, module(name).getName());
        }
        // Started with a plain intent, both share screens finish during setup.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WBShareActivity.class).setup().get().isFinishing());
    }
}
