/*
 * Calls DeviceNativeModule's JS-facing methods directly and checks callback values, toasts,
 * permission requests, finished activities and saved files.
 */
package com.melvirel.health.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.melvirel.health.app.react.DeviceNativeModule;
import com.melvirel.health.start.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The device module as the JS side calls it. */
public class DeviceNativeModuleTest extends AppTestBase {

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    @Test
    public void checkAndroidVersionWithNoUpdateToastsAndCallsBack() throws Exception {
        startMain();
        // Runs for one second first, so whatever MainActivity starts at launch settles before the
        // check.
        Host.runUntil(() -> false, 1_000);
        DeviceNativeModule device = module("DeviceNativeModule");
        device.checkAndroidVersion(callback);
        // The callback answers with an empty string at once; with the server offering the app's
        // own version, the up-to-date toast follows asynchronously.
        assertEquals(List.of(""), received);
        Host.runUntil(() -> ShadowToast.getLatestToast() != null, 5_000);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelVersionAndImeiComeFromManifestAndDevice() {
        MainActivity main = startMain();
        // Sets the device id that the telephony service reports once the permission is granted.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("864209036781234");
        DeviceNativeModule device = module("DeviceNativeModule");
        device.getUmengChannel(callback);
        device.getAppVersion(callback);
        device.getIMEI(callback);
        assertEquals(List.of("official", "1.0.0"), received.subList(0, 2));
        // The first getIMEI, lacking READ_PHONE_STATE, sends a request for that permission.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        device.getIMEI(callback);
        assertEquals("864209036781234", received.get(received.size() - 1));
    }

    @Test
    public void imeiWithoutPermissionToastsInstead() {
        startMain();
        // Denying phone-state access at the telephony level makes getIMEI skip the callback and
        // toast its permission prompt instead.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        DeviceNativeModule device = module("DeviceNativeModule");
        device.getIMEI(callback);
        assertTrue(received.isEmpty());
        assertEquals("请点击允许APP读取您的设备权限,并重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAppFinishesTheAppsActivities() {
        MainActivity first = startMain();
        // Two launches give two activities, and exitApp must finish both.
        MainActivity second = startMain();
        ((DeviceNativeModule) module("DeviceNativeModule")).exitApp();
        assertTrue(first.isFinishing() && second.isFinishing());
    }

    @Test
    public void saveBase64ImgWritesAnImageOrReportsFailure() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        DeviceNativeModule device = module("DeviceNativeModule");
        device.saveBase64Img(PNG, callback);
        // The PNG data saves and the second input fails, so exactly one non-empty file lands in
        // the hnzb folder of external storage.
        device.saveBase64Img("bm8gaW1hZ2U=", callback);
        assertEquals(List.of("保存成功", "保存失败"), received);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "hnzb").listFiles(f -> f.length() > 0);
        assertEquals(1, saved.length);
    }
}
