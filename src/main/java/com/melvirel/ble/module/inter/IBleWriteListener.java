/*
 * Receives the outcome of ZBleManager.write: success on result code 0, otherwise the nonzero code.
 */
package com.melvirel.ble.module.inter;

public interface IBleWriteListener {


    void onWriteSuccess();

    void onWriteFailure(int code);
}
