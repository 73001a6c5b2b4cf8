package com.inuker.bluetooth.library.connect.listener;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 * Told when the adapter has turned on (true) or off (false).
 */
public abstract class BluetoothStateListener {

    public abstract void onBluetoothStateChanged(boolean openOrClosed);
}
