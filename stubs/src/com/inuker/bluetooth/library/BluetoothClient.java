package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Small working replacement for BluetoothKit's BluetoothClient (not served here), written from
 * ZBleManager's calls, doing the work over android.bluetooth. Search, connection and GATT events
 * reach the caller on the main thread; a response's code 0 is success, -1 failure.
 */
public class BluetoothClient {

    /**
     * BluetoothKit declares these status values in its Constants class, not on BluetoothClient.
     */
    public static final int STATUS_CONNECTED = 16;
    public static final int STATUS_DISCONNECTED = 32;
    /** clearRequest types: pending reads, writes and notifications. */
    public static final int REQUEST_READ = 1;
    public static final int REQUEST_WRITE = 2;
    public static final int REQUEST_NOTIFY = 4;

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<BluetoothBondListener> bondListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private final Map<String, Connection> connections = new HashMap<>();

    private SearchResponse searchResponse;
    private LinkedList<SearchRequest.Task> searchTasks;
    private SearchRequest.Task currentTask;

    private final Runnable nextTask = new Runnable() {
        @Override
        public void run() {
            stopTask();
            startNextTask();
        }
    };

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            report(device);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    for (BluetoothStateListener listener : stateListeners) {
                        listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                for (BluetoothBondListener listener : bondListeners) {
                    listener.onBondStateChanged(device.getAddress(), bondState);
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action) && currentTask != null && !currentTask.le) {
                report(device);
            }
        }
    };

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        this.context.registerReceiver(receiver, filter);
    }

    public void openBluetooth() {
        adapter.enable();
    }

    public void closeBluetooth() {
        adapter.disable();
    }

    public boolean isBluetoothOpened() {
        return adapter.isEnabled();
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    public void registerBluetoothBondListener(BluetoothBondListener listener) {
        bondListeners.add(listener);
    }

    public void unregisterBluetoothBondListener(BluetoothBondListener listener) {
        bondListeners.remove(listener);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        if (!statusListeners.containsKey(mac)) {
            statusListeners.put(mac, new CopyOnWriteArrayList<BleConnectStatusListener>());
        }
        statusListeners.get(mac).add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        if (statusListeners.containsKey(mac)) {
            statusListeners.get(mac).remove(listener);
        }
    }

    // ---------------------------------------------------------------- search

    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        searchResponse = response;
        searchTasks = new LinkedList<>(request.getTasks());
        response.onSearchStarted();
        startNextTask();
    }

    public void stopSearch() {
        SearchResponse response = searchResponse;
        if (response != null) {
            handler.removeCallbacks(nextTask);
            stopTask();
            searchResponse = null;
            response.onSearchCanceled();
        }
    }

    private void startNextTask() {
        currentTask = searchTasks.poll();
        if (currentTask == null) {
            SearchResponse response = searchResponse;
            searchResponse = null;
            response.onSearchStopped();
            return;
        }
        if (currentTask.le) {
            adapter.startLeScan(leScanCallback);
        } else {
            adapter.startDiscovery();
        }
        handler.postDelayed(nextTask, currentTask.duration);
    }

    private void stopTask() {
        if (currentTask != null) {
            if (currentTask.le) {
                adapter.stopLeScan(leScanCallback);
            } else {
                adapter.cancelDiscovery();
            }
            currentTask = null;
        }
    }

    private void report(final BluetoothDevice device) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (searchResponse != null) {
                    searchResponse.onDeviceFounded(new SearchResult(device));
                }
            }
        });
    }

    // ---------------------------------------------------------------- connection

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection connection = connections.get(mac);
        if (connection != null && connection.state == BluetoothProfile.STATE_CONNECTED && connection.discovered) {
            response.onResponse(0, new BleGattProfile(connection.gatt.getServices()));
            return;
        }
        if (connection != null) {
            connection.connectResponse = null;
            connection.close();
        }
        connection = new Connection(adapter.getRemoteDevice(mac), options, response);
        connections.put(mac, connection);
        connection.connect();
    }

    /**
     * BluetoothProfile.STATE_* of the device's connection.
     */
    public int getConnectStatus(String mac) {
        Connection connection = connections.get(mac);
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public void disconnect(String mac) {
        Connection connection = connections.remove(mac);
        if (connection != null) {
            connection.connectResponse = null;
            connection.close();
        }
    }

    public void clearRequest(String mac, int type) {
        Connection connection = connections.get(mac);
        if (connection != null) {
            if ((type & REQUEST_READ) != 0) connection.readResponse = null;
            if ((type & REQUEST_WRITE) != 0) connection.writeResponse = null;
            if ((type & REQUEST_NOTIFY) != 0) connection.notifyResponses.clear();
        }
    }

    /**
     * Drops the device's cached services (BluetoothGatt's hidden refresh()).
     */
    public void refreshCache(String mac) {
        Connection connection = connections.get(mac);
        if (connection != null) {
            try {
                BluetoothGatt.class.getMethod("refresh").invoke(connection.gatt);
            } catch (Exception ignored) {
                // not offered by this platform
            }
        }
    }

    /**
     * Each connection keeps one pending write with no timeout. If onCharacteristicWrite never
     * comes, the response is never called, and a newer write takes the slot, so the older one gets
     * no answer. BluetoothKit instead queues a device's requests, runs them one at a time and
     * fails any that runs too long.
     */
    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Connection connection = connections.get(mac);
        BluetoothGattCharacteristic c = characteristic(connection, service, character);
        if (c == null) {
            response.onResponse(-1);
            return;
        }
        connection.writeResponse = response;
        c.setValue(value);
        if (!connection.gatt.writeCharacteristic(c) && connection.writeResponse == response) {
            connection.writeResponse = null;
            response.onResponse(-1);
        }
    }

    /**
     * Reads work like write: one pending slot per connection and no timeout, unlike BluetoothKit's
     * queued, timed requests.
     */
    public void read(String mac, UUID service, UUID character, BleReadResponse response) {
        Connection connection = connections.get(mac);
        BluetoothGattCharacteristic c = characteristic(connection, service, character);
        if (c == null) {
            response.onResponse(-1, null);
            return;
        }
        connection.readResponse = response;
        if (!connection.gatt.readCharacteristic(c) && connection.readResponse == response) {
            connection.readResponse = null;
            response.onResponse(-1, null);
        }
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        Connection connection = connections.get(mac);
        if (setNotification(connection, service, character, true, response)) {
            connection.notifyResponses.put(character, response);
        }
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        Connection connection = connections.get(mac);
        if (connection != null) {
            connection.notifyResponses.remove(character);
        }
        setNotification(connection, service, character, false, response);
    }

    /**
     * Turns the characteristic's notifications on or off, locally and in its 0x2902 descriptor;
     * the response gets the descriptor write's result.
     */
    private boolean setNotification(Connection connection, UUID service, UUID character, boolean enable,
                                    BleResponse response) {
        BluetoothGattCharacteristic c = characteristic(connection, service, character);
        BluetoothGattDescriptor descriptor = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(c, enable)) {
            response.onResponse(-1);
            return false;
        }
        // notify and unnotify share this one descriptor slot, also without a timeout, where
        // BluetoothKit would queue them.
        connection.descriptorResponse = response;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor) && connection.descriptorResponse == response) {
            connection.descriptorResponse = null;
            response.onResponse(-1);
            return false;
        }
        return true;
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, UUID service, UUID character) {
        if (connection == null || connection.state != BluetoothProfile.STATE_CONNECTED) {
            return null;
        }
        BluetoothGattService s = connection.gatt.getService(service);
        return s == null ? null : s.getCharacteristic(character);
    }

    private void dispatchStatus(String mac, int status) {
        List<BleConnectStatusListener> listeners = statusListeners.get(mac);
        if (listeners != null) {
            for (BleConnectStatusListener listener : listeners) {
                listener.onConnectStatusChanged(mac, status);
            }
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * One device's GATT connection: connect and discover services, each with its options'
     * timeout and retries, then hand on the GATT events.
     */
    private class Connection extends BluetoothGattCallback {
        final BluetoothDevice device;
        final BleConnectOptions options;
        BleConnectResponse connectResponse;
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_DISCONNECTED;
        boolean discovered;
        int connectTries;
        int discoverTries;
        BleWriteResponse writeResponse;
        BleReadResponse readResponse;
        BleResponse descriptorResponse;
        final Map<UUID, BleNotifyResponse> notifyResponses = new HashMap<>();

        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    discover();
                } else {
                    gatt.close();
                    connect();
                }
            }
        };

        Connection(BluetoothDevice device, BleConnectOptions options, BleConnectResponse response) {
            this.device = device;
            this.options = options;
            this.connectResponse = response;
        }

        void connect() {
            if (connectTries++ > options.getConnectRetry()) {
                fail();
                return;
            }
            state = BluetoothProfile.STATE_CONNECTING;
            gatt = device.connectGatt(context, false, this);
            handler.postDelayed(timeout, options.getConnectTimeout());
        }

        void discover() {
            if (discoverTries++ > options.getServiceDiscoverRetry()) {
                close();
                fail();
                return;
            }
            handler.postDelayed(timeout, options.getServiceDiscoverTimeout());
            gatt.discoverServices();
        }

        void fail() {
            connections.remove(device.getAddress());
            respond(-1, null);
        }

        void respond(int code, BleGattProfile profile) {
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (response != null) {
                response.onResponse(code, profile);
            }
        }

        void close() {
            handler.removeCallbacks(timeout);
            boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
            state = BluetoothProfile.STATE_DISCONNECTED;
            gatt.disconnect();
            gatt.close();
            if (wasConnected) {
                dispatchStatus(device.getAddress(), STATUS_DISCONNECTED);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        handler.removeCallbacks(timeout);
                        state = BluetoothProfile.STATE_CONNECTED;
                        dispatchStatus(device.getAddress(), STATUS_CONNECTED);
                        discover();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED && state != newState) {
                        handler.removeCallbacks(timeout);
                        boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
                        state = BluetoothProfile.STATE_DISCONNECTED;
                        discovered = false;
                        gatt.close();
                        if (wasConnected) {
                            dispatchStatus(device.getAddress(), STATUS_DISCONNECTED);
                        }
                        if (connectResponse != null) {
                            connect();
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(timeout);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        discovered = true;
                        respond(0, new BleGattProfile(new ArrayList<>(g.getServices())));
                    } else {
                        discover();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    BleWriteResponse response = writeResponse;
                    writeResponse = null;
                    if (response != null) {
                        response.onResponse(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            final byte[] value = c.getValue();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    BleReadResponse response = readResponse;
                    readResponse = null;
                    if (response != null) {
                        response.onResponse(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1, value);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, final int status) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    BleResponse response = descriptorResponse;
                    descriptorResponse = null;
                    if (response != null) {
                        response.onResponse(status == BluetoothGatt.GATT_SUCCESS ? 0 : -1);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic c) {
            final byte[] value = c.getValue();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    BleNotifyResponse response = notifyResponses.get(c.getUuid());
                    if (response != null) {
                        response.onNotify(c.getService().getUuid(), c.getUuid(), value);
                    }
                }
            });
        }
    }
}
