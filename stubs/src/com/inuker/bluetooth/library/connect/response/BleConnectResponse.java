package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 * Code 0 with the services found, or -1 once the retries are spent.
 */
public interface BleConnectResponse {

    void onResponse(int code, BleGattProfile data);
}
