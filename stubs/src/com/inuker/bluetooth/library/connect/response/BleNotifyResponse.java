package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 * onResponse tells whether the subscription took; onNotify gets each value the device sends.
 */
public interface BleNotifyResponse extends BleResponse {

    void onNotify(UUID service, UUID character, byte[] value);
}
