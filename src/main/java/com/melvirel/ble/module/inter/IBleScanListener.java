/*
 * Receives scan lifecycle events from ZBleManager.scan, with onDeviceFounded called once per newly
 * seen device.
 */
package com.melvirel.ble.module.inter;

import com.inuker.bluetooth.library.search.SearchResult;

public interface IBleScanListener {

    void onScanStarted();

    void onDeviceFounded(SearchResult device);

    void onScanStop();

    void onScanCanceled();
}
