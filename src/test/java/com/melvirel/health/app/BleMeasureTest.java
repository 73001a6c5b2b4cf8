/*
 * Drives the blood-pressure and glucose modules the way JS calls them, against Meter objects that
 * advertise and answer over Bluetooth. Each test checks what reaches the recorded callback and the
 * toasts. The cases cover whole and split notification frames, error frames, duplicate answers, no
 * meter in range, a missing location permission and Bluetooth switched off.
 */
package com.melvirel.health.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.melvirel.ble.module.util.ZHexUtil;
import com.melvirel.ble.module.util.ZPermissionUtil;
import com.melvirel.health.app.react.BloodBLEModule;
import com.melvirel.health.app.react.SugarBLEModule;
import com.melvirel.health.start.Host;
import com.melvirel.health.stubs.BloodPressureMeter;
import com.melvirel.health.stubs.GlucoseMeter;
import com.melvirel.health.stubs.Meter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Measuring with the meter stand-ins, from the JS side. */
public class BleMeasureTest extends AppTestBase {

    private static final String BPM = "A4:C1:38:00:00:01";
    private static final String BGM = "A4:C1:38:00:00:02";
    /**
     * The text JS receives for one 120/80/72 reading.
     */
    private static final String RESULT = "测量结果:高压:120\t低压:80\t心率:72";
    /** The blood-pressure meter's frames for 120/80/72: measuring, result, measurement error. */
    private static final String MEASURING = "55080200007800d7";
    private static final String RESULT_FRAME = "550e030000000000007800504876";
    private static final String ERROR_FRAME = "5505ee0048";

    /** Lets the measurement run, the meter (if any) showing itself to the scans, until JS hears back. */
    private void measure(Meter meter) throws Exception {
        // The count taken before starting lets the wait end on any new callback, whether it is a
        // result or an error.
        int before = received.size();
        Host.runUntil(() -> received.size() > before, () -> {
            if (meter != null) meter.advertise();
        }, 20_000);
    }

    private List<Object> measureBloodPressure(boolean inChunks) throws Exception {
        bluetoothReady();
        startMain();
        Meter meter = new BloodPressureMeter(BPM, 120, 80, 72, inChunks);
        ((BloodBLEModule) module("BloodBLEModule")).connectBloodPressure(callback);
        measure(meter);
        return received;
    }

    @Test
    public void bloodPressureResultReachesJs() throws Exception {
        assertEquals(List.of(RESULT), measureBloodPressure(false));
    }

    @Test
    public void bloodPressureResultInTwoChunksReachesJs() throws Exception {
        // The inChunks flag makes the meter deliver its result in two chunks, yet JS must hear the
        // same single result.
        assertEquals(List.of(RESULT), measureBloodPressure(true));
    }

    /** A blood-pressure meter that, once subscribed, sends these notifications (hex) as they are. */
    private static Meter bloodPressureMeterSending(String... notifications) {
        return new BloodPressureMeter(BPM, 120, 80, 72, false) {
            @Override
            protected void onSubscribed() {
                for (String hex : notifications) {
                    // Each hex string goes out as one notification exactly as given, so frame
                    // boundaries can fall anywhere.
                    send(ZHexUtil.hexStringToBytes(hex));
                }
            }
        };
    }

    @Test
    public void framesCutAnywhereAreEachHandledAndJsHearsOnce() throws Exception {
        bluetoothReady();
        startMain();
        // The 14-byte result frame is split 2 + 8 + 4 bytes across three notifications, the first
        // led by a whole measuring frame and the last followed by one, then sent whole again; both
        // result frames must parse, yet JS hears once.
        Meter meter = bloodPressureMeterSending(MEASURING + RESULT_FRAME.substring(0, 4), RESULT_FRAME.substring(4, 20),
                RESULT_FRAME.substring(20) + MEASURING, RESULT_FRAME);
        ((BloodBLEModule) module("BloodBLEModule")).connectBloodPressure(callback);
        measure(meter);
        // Runs one more second on a condition that never holds, so a late duplicate callback would
        // still be recorded before the assertion.
        Host.runUntil(() -> false, 1_000);
        assertEquals(List.of(RESULT), received);
    }

    @Test
    public void errorFrameWholeOrCompletedWithMoreIsShown() throws Exception {
        bluetoothReady();
        startMain();
        // The 5-byte error frame arrives once whole, then as 3 bytes completed by the other 2 plus
        // a measuring frame; each must raise its own toast, two in all.
        Meter meter = bloodPressureMeterSending(ERROR_FRAME, ERROR_FRAME.substring(0, 6), ERROR_FRAME.substring(6) + MEASURING);
        ((BloodBLEModule) module("BloodBLEModule")).connectBloodPressure(callback);
        // Advertises until the second toast appears, then checks that the latest toast carries the
        // module's measurement-error text.
        Host.runUntil(() -> ShadowToast.shownToastCount() == 2, meter::advertise, 20_000);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("血压测量出错，测量中请保持坐姿、手势平稳，勿动", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noMeterGivesErrorAlsoAfterAnEarlierFind() throws Exception {
        bluetoothReady();
        startMain();
        BloodBLEModule bp = module("BloodBLEModule");
        bp.connectBloodPressure(callback);
        // A first run that finds a meter must not leave the second run treating it as present:
        // with nothing advertising, JS gets "error" and the no-meter toast shows.
        measure(new BloodPressureMeter(BPM, 120, 80, 72, false));
        bp.connectBloodPressure(callback);
        measure(null);
        assertEquals(List.of(RESULT, "error"), received);
        assertEquals("未发现蓝牙血压仪，请打开蓝牙设备", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingLocationPermissionIsAskedForAndAGrantContinues() throws Exception {
        // Only the adapter is enabled, so the location permission is missing and the module must
        // ask for it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = startMain();
        Meter meter = new BloodPressureMeter(BPM, 120, 80, 72, false);
        ((BloodBLEModule) module("BloodBLEModule")).connectBloodPressure(callback);
        // The request goes through the headless fragment under ZPermissionUtil.TAG, and
        // Robolectric records it as an activity started for result whose names extra lists the
        // requested permissions.
        Fragment asking = main.getFragmentManager().findFragmentByTag(ZPermissionUtil.TAG);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(asking);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivering the grant straight to the fragment with the recorded request code continues
        // the measurement; afterwards the fragment must have removed itself.
        asking.onRequestPermissionsResult(request.requestCode, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        measure(meter);
        assertEquals(List.of(RESULT), received);
        assertNull(main.getFragmentManager().findFragmentByTag(ZPermissionUtil.TAG));
    }

    @Test
    public void bluetoothOffIsTurnedOnBeforeTheScan() throws Exception {
        // The permission is granted but the adapter is left off, so connecting must enable it
        // before scanning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startMain();
        Meter meter = new BloodPressureMeter(BPM, 120, 80, 72, false);
        ((BloodBLEModule) module("BloodBLEModule")).connectBloodPressure(callback);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Announces the new adapter state to the app, after which the scan can find the meter.
        Meter.announceAdapterState(app);
        measure(meter);
        assertEquals(List.of(RESULT), received);
    }

    @Test
    public void glucoseMeterWithSerialNumberGivesItsReading() throws Exception {
        bluetoothReady();
        startMain();
        // A glucose meter reading 90 that has a serial number; its expected text carries a doubled
        // colon, unlike the serial-less case below.
        Meter meter = new GlucoseMeter(BGM, 90, "SN2026001");
        ((SugarBLEModule) module("SugarBLEModule")).connectBloodSugar(callback);
        measure(meter);
        assertEquals(List.of("测量结果::5.0mmol/L"), received);
    }

    @Test
    public void glucoseMeterWithSixCharacterSerialSendingEverythingTwiceIsHeardOnce() throws Exception {
        bluetoothReady();
        startMain();
        // Every command the module writes is answered twice, so the module must drop the repeat
        // and JS hears once.
        Meter meter = new GlucoseMeter(BGM, 90, "SN2026") {
            @Override
            protected void onWrite(byte[] command) {
                super.onWrite(command);
                super.onWrite(command);
            }
        };
        ((SugarBLEModule) module("SugarBLEModule")).connectBloodSugar(callback);
        measure(meter);
        // The extra second gives a duplicate answer time to surface.
        Host.runUntil(() -> false, 1_000);
        assertEquals(List.of("测量结果::5.0mmol/L"), received);
    }

    @Test
    public void glucoseMeterWithoutSerialNumberThenNoMeter() throws Exception {
        bluetoothReady();
        startMain();
        SugarBLEModule sugar = module("SugarBLEModule");
        sugar.connectBloodSugar(callback);
        // A meter reading 100 without a serial gives text with a single colon; the second run,
        // with nothing advertising, must end in "error".
        measure(new GlucoseMeter(BGM, 100, null));
        sugar.connectBloodSugar(callback);
        measure(null);
        assertEquals(List.of("测量结果:5.6mmol/L", "error"), received);
    }
}
