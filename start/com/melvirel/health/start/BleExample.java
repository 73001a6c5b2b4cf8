/*
 * Walks ZBleManager through its whole life in one run: open Bluetooth, scan, connect, write the
 * meter's command, subscribe and read, then tear everything down in reverse. Listener callbacks
 * only add strings to heard, and each say prints the call followed by what was heard since the
 * previous say. An event is therefore listed under the first say after it arrives. The write must
 * come before indicate, because the blood-pressure meter answers a subscription only after it has
 * received its command.
 */
package com.melvirel.health.start;

import android.app.Application;

import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;
import com.melvirel.ble.module.constant.Contast;
import com.melvirel.ble.module.inter.IBleConnectStatusListener;
import com.melvirel.ble.module.inter.IBleIndicateListener;
import com.melvirel.ble.module.inter.IBleScanListener;
import com.melvirel.ble.module.inter.IBleWriteListener;
import com.melvirel.ble.module.util.ZBleManager;
import com.melvirel.ble.module.util.ZHexUtil;
import com.melvirel.health.app.react.SugarBLEModule;
import com.melvirel.health.stubs.BloodPressureMeter;
import com.melvirel.health.stubs.Meter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a caller of the Bluetooth library: calls ZBleManager.getInstance() in a caller's order and
 * prints what each call returns and what its listener hears. -Dmeter (as JsExample's) puts a meter
 * stand-in in reach; without one the connect goes to -Dmac. Run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {

    /**
     * Filled by listener callbacks on the main looper; say reads and then clears it.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void call() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Meter meter = JsExample.meter(System.getProperty("meter", ""));
        // Asked for only when no meter is set; with a meter, the address comes from the scan
        // below.
        String mac = meter == null ? Host.required("mac") : null;
        ZBleManager ble = ZBleManager.getInstance();

        ble.initBle(app);
        say("initBle");
        say("isSupportBle -> " + ble.isSupportBle());
        // The open callback is heard only after the adapter-state broadcast and a looper idle,
        // hence the 1 s wait.
        ble.openBluetooth(() -> heard.add("onBleOpen"));
        Meter.announceAdapterState(app);
        Host.runUntil(() -> heard.contains("onBleOpen"), 1_000);
        say("openBluetooth");

        final List<SearchResult> found = new ArrayList<>();
        ble.scan(new IBleScanListener() {
            public void onScanStarted() { heard.add("onScanStarted"); }
            public void onDeviceFounded(SearchResult device) {
                found.add(device);
                heard.add("onDeviceFounded " + device.getName() + " " + device.getAddress());
            }
            public void onScanStop() { heard.add("onScanStop"); }
            public void onScanCanceled() { heard.add("onScanCanceled"); }
        });
        // The meter advertises every round so the scan can find it. The wait ends when the scan
        // stops on its own, or after 20 s of the device's clock.
        Host.runUntil(() -> heard.contains("onScanStop"), () -> {
            if (meter != null) meter.advertise();
        }, 20_000);
        say("scan");

        // The first device found wins, replacing any -Dmac value.
        if (!found.isEmpty()) {
            mac = found.get(0).getAddress();
        }
        ble.connect(mac, new IBleConnectStatusListener() {
            public void onDisConnected(String mac) { heard.add("onDisConnected " + mac); }
            public void onStartConnect() { heard.add("onStartConnect"); }
            public void onConnectFail() { heard.add("onConnectFail"); }
            public void onConnectSuccess(int code, BleGattProfile data, String mac) {
                heard.add("onConnectSuccess " + code + " " + mac + ", services " + data.getServices().size());
            }
        });
        // Either outcome ends the wait. If 30 s of device clock pass with neither, the run goes on
        // and prints what it has.
        Host.runUntil(() -> heard.contains("onConnectFail") || heard.stream().anyMatch(e -> e.startsWith("onConnectSuccess")), 30_000);
        say("connect " + mac);
        say("isConnected -> " + ble.isConnected());
        say("getConnectStatus -> " + ble.getConnectStatus(mac));

        // The meter's own command: a blood-pressure meter's, else the glucose meter's time sync,
        // whose answer reaches the subscription made right after it.
        byte[] command = ZHexUtil.hexStringToBytes(SugarBLEModule.getSendHex(meter instanceof BloodPressureMeter ? 1 : 0));
        ble.write(mac, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_WRITEABLE, command, new IBleWriteListener() {
            public void onWriteSuccess() { heard.add("onWriteSuccess"); }
            public void onWriteFailure(int code) { heard.add("onWriteFailure " + code); }
        });
        say("write " + ZHexUtil.encodeHexStr(command));
        // The blood-pressure meter sends its frames on subscription only if the last write began
        // with 0x5A, so this subscription must follow the write.
        ble.indicate(mac, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_READABLE, new IBleIndicateListener() {
            public void onIndicateSuccess() { heard.add("onIndicateSuccess"); }
            public void onIndicateFailure(int code) { heard.add("onIndicateFailure " + code); }
            public void onCharacteristicChanged(byte[] value) { heard.add("onCharacteristicChanged " + ZHexUtil.encodeHexStr(value)); }
        });
        // Runs the looper for a full second of device clock, so the subscription result and any
        // changed values are heard before say.
        Host.runUntil(() -> false, 1_000);
        say("indicate");

        ble.read(mac, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_READABLE);
        say("read (ZBleManager hands its result to no listener)");
        ble.unIndicate(mac, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_READABLE);
        say("unIndicate");
        ble.cancelScan();
        say("cancelScan");
        ble.disConnectDevice(mac);
        say("disConnectDevice");
        // Read after the disconnect, this shows the state a caller would now see.
        say("getConnectStatus -> " + ble.getConnectStatus(mac));
        ble.destroy(mac);
        say("destroy");
        ble.closeBluetooth();
        say("closeBluetooth");
        say("isBlueOpen -> " + ble.isBlueOpen());
    }

    /** Prints the call, then what its listeners heard since the last one. */
    private void say(String call) {
        System.out.println(call);
        for (String event : heard) {
            System.out.println("  hears " + event);
        }
        heard.clear();
    }
}
