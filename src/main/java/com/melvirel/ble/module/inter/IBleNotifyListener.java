/*
 * Shape for notification callbacks: subscription outcome, then each changed characteristic value.
 */
package com.melvirel.ble.module.inter;

public interface IBleNotifyListener {
    void onNotifySuccess();

    void onNotifyFailure();

    void onCharacteristicChanged(byte[] value);
}
