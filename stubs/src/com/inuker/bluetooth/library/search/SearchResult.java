package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 * A device seen by a search; two results are equal when their addresses are.
 */
public class SearchResult {

    private final BluetoothDevice device;

    public SearchResult(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * The device's name, or "" when it gave none.
     */
    public String getName() {
        String name = device.getName();
        return name == null ? "" : name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchResult && getAddress().equals(((SearchResult) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }
}
