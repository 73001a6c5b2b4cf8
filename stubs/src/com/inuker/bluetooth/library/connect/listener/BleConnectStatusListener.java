package com.inuker.bluetooth.library.connect.listener;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 * Told of a device's connection: status 16 when connected, 32 when disconnected.
 */
public abstract class BleConnectStatusListener {

    public abstract void onConnectStatusChanged(String mac, int status);
}
