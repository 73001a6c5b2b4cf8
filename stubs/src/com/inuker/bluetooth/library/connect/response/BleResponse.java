package com.inuker.bluetooth.library.connect.response;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 * The result of a request: code 0 is success, -1 failure.
 */
public interface BleResponse {

    void onResponse(int code);
}
