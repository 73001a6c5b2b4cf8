/*
 * Callbacks for ZBleManager.connect, which reports each connection attempt and any later
 * disconnect.
 */
package com.melvirel.ble.module.inter;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface IBleConnectStatusListener {
    void onDisConnected(final String mac);

    void onStartConnect();

    void onConnectFail();

    void onConnectSuccess(int code, BleGattProfile data, String mac);
}
