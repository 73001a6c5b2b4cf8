package com.inuker.bluetooth.library.connect.response;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 */
public interface BleReadResponse {

    void onResponse(int code, byte[] data);
}
