/*
 * Receives ZBleManager.indicate's subscription result, code 0 meaning success, plus each incoming
 * value.
 */
package com.melvirel.ble.module.inter;

public interface IBleIndicateListener {
    void onIndicateSuccess();

    void onIndicateFailure(int code);

    void onCharacteristicChanged(byte[] value);
}
