package com.inuker.bluetooth.library.receiver.listener;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 * Told of a device's new bond state (BluetoothDevice.BOND_*).
 */
public abstract class BluetoothBondListener {

    public abstract void onBondStateChanged(String mac, int bondState);
}
