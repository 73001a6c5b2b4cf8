/*
 * Exercises the ZBleManager singleton against the Robolectric Bluetooth adapter and meter objects.
 * Every listener callback is appended to events, and each test compares the whole ordered list.
 * Because getInstance hands every test the same manager, init calls initBle before each test,
 * which also undoes a destroy from an earlier one.
 */
package com.melvirel.health.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;
import com.melvirel.ble.module.constant.Contast;
import com.melvirel.ble.module.inter.IBleConnectStatusListener;
import com.melvirel.ble.module.inter.IBleScanListener;
import com.melvirel.ble.module.util.ZBleManager;
import com.melvirel.health.start.Host;
import com.melvirel.health.stubs.BloodPressureMeter;
import com.melvirel.health.stubs.Meter;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The library's calls beyond the measurements. */
public class ZBleManagerTest extends AppTestBase {

    /**
     * The fixed address that the meters in these tests advertise and that connect, read and
     * destroy target.
     */
    private static final String MAC = "A4:C1:38:00:00:03";
    private final ZBleManager ble = ZBleManager.getInstance();
    private final List<String> events = new ArrayList<>();

    private final IBleScanListener scanListener = new IBleScanListener() {
        public void onScanStarted() { events.add("started"); }
        public void onDeviceFounded(SearchResult device) { events.add("found " + device.getName()); }
        public void onScanStop() { events.add("stopped"); }
        public void onScanCanceled() { events.add("canceled"); }
    };

    private final IBleConnectStatusListener connectListener = new IBleConnectStatusListener() {
        public void onDisConnected(String mac) { events.add("disconnected " + mac); }
        public void onStartConnect() { events.add("connecting"); }
        public void onConnectFail() { events.add("failed"); }
        public void onConnectSuccess(int code, BleGattProfile data, String mac) { events.add("connected " + mac); }
    };

    @Before
    public void init() {
        // Runs before every test; after destroy, the manager cannot scan until initBle runs again.
        ble.initBle(app);
    }

    @Test
    public void openAndCloseBluetooth() {
        List<Boolean> opened = new ArrayList<>();
        // The adapter starts disabled in each test.
        assertFalse(ble.isBlueOpen());
        ble.openBluetooth(() -> opened.add(true));
        // The open callback fires only after the adapter-state broadcast and an idle main looper,
        // and it fires exactly once.
        Meter.announceAdapterState(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ble.isBlueOpen());
        assertEquals(List.of(true), opened);
        // closeBluetooth takes effect at once, with no broadcast needed.
        ble.closeBluetooth();
        assertFalse(ble.isBlueOpen());
    }

    @Test
    public void scanFindsOnceCancelsAndStopsAfterDestroyUntilInitAgain() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Meter meter = new BloodPressureMeter(MAC, 120, 80, 72, false);
        ble.scan(scanListener);
        // Two advertisements from the same meter give a single found event, so that event appears
        // once before canceled.
        meter.advertise();
        meter.advertise();
        ble.cancelScan();
        assertEquals(List.of("started", "found Bioland-BPM", "canceled"), events);

        ble.destroy(MAC);
        // After destroy, this scan reports nothing. Only the scan after initBle starts, and with
        // no meter advertising it stops on its own within 20 s of the device's clock.
        ble.scan(scanListener);
        ble.initBle(app);
        ble.scan(scanListener);
        Host.runUntil(() -> events.contains("stopped"), 20_000);
        assertEquals(List.of("started", "found Bioland-BPM", "canceled", "started", "stopped"), events);
    }

    @Test
    public void connectReadAndDisconnect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Constructing the meter is enough to put it in reach; no reference is kept.
        new BloodPressureMeter(MAC, 120, 80, 72, false);
        ble.connect(MAC, connectListener);
        Host.runUntil(() -> events.contains("connected " + MAC), 3_000);
        assertTrue(ble.isConnected());
        assertEquals(BluetoothProfile.STATE_CONNECTED, ble.getConnectStatus(MAC));

        // read hands its bytes to no listener, so the test looks at the last read recorded on the
        // first GATT opened for the device.
        ble.read(MAC, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_READABLE);
        assertNotNull(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .getBluetoothGatts().get(0)).getLatestReadBytes());

        // Disconnecting takes effect synchronously: the state and the disconnected event are
        // checked without waiting.
        ble.disConnectDevice(MAC);
        assertFalse(ble.isConnected());
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, ble.getConnectStatus(MAC));
        assertEquals(List.of("connecting", "connected " + MAC, "disconnected " + MAC), events);
    }

    @Test
    public void connectWithNoDeviceFailsAfterRetries() throws Exception {
        // No meter exists here, so connect reports connecting and then failed within 30 s of the
        // device's clock.
        ble.connect(MAC, connectListener);
        Host.runUntil(() -> events.contains("failed"), 30_000);
        assertEquals(List.of("connecting", "failed"), events);
    }
}
