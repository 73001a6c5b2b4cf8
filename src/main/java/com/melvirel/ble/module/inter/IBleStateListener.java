/*
 * ZBleManager.openBluetooth calls onBleOpen when the adapter turns on; turning it off is not
 * reported.
 */
package com.melvirel.ble.module.inter;

public interface IBleStateListener {


    void onBleOpen();
}
