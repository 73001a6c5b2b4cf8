/*
 * Wraps one BluetoothClient in a lazily created singleton and turns its callbacks into this
 * module's listener interfaces. initBle must run first, because it creates the client, the
 * found-device list and the library callbacks. Before that, methods that check mClient do nothing,
 * and isBlueOpen and getConnectStatus throw NullPointerException. In a typical flow, scan reports
 * each new device through the search response, then connect waits 500 ms and connects while a
 * status listener tracks isConnected; indicate and write then forward values and result codes.
 * Every listener field keeps only the newest caller's callback, and destroy unregisters and clears
 * them, so initBle is needed again afterwards.
 */
package com.melvirel.ble.module.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.melvirel.ble.module.constant.Contast;
import com.melvirel.ble.module.inter.IBleConnectStatusListener;
import com.melvirel.ble.module.inter.IBleIndicateListener;
import com.melvirel.ble.module.inter.IBleScanListener;
import com.melvirel.ble.module.inter.IBleStateListener;
import com.melvirel.ble.module.inter.IBleWriteListener;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ZBleManager {
    /**
     * Null until initBle; every guarded public method treats null as "do nothing".
     */
    private BluetoothClient mClient;
    /**
     * Read when library responses arrive, not when connect is called, so a second connect before
     * the first answers sends both results to the second listener.
     */
    private IBleConnectStatusListener mConnectListener;
    private IBleScanListener mIBleScanListener;
    /**
     * Devices already reported since initBle; the search callback uses List.contains, i.e.
     * SearchResult.equals, to skip repeats. destroy sets it to null, after which found devices are
     * dropped and addDeviceFounded throws.
     */
    private List<SearchResult> mList;
    private IBleIndicateListener mIBleIndicateListener;

    /**
     * The three library listeners are built once in initBle and unregistered in destroy.
     */
    private BleConnectStatusListener mBleConnectStatusListener;
    private BluetoothBondListener mBluetoothBondListener;
    private BluetoothStateListener mBluetoothStateListener;

    private IBleStateListener mIBleStateListener;
    private IBleWriteListener mIBleWriteListener;
    /**
     * Updated only by the status listener that connect registers. It is not tracked per mac, so it
     * reflects the last status event for any registered device.
     */
    private boolean isConnected = false;

    private SearchResponse mSearchResponse;

    /**
     * Holds the delay timer of the latest connect call; destroy disposes it so a pending delayed
     * connect does not start after teardown.
     */
    private Disposable mDisposable;

    private ZBleManager() {
    }

    public static ZBleManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Initialization-on-demand holder: the JVM initializes this class once, on the first
     * getInstance, so INSTANCE is created lazily and only once even across threads.
     */
    private static class Holder {
        private static final ZBleManager INSTANCE = new ZBleManager();
    }

    /**
     * Adds without the duplicate check, so a device added here is later skipped by the search
     * callback when an equal result arrives.
     */
    public void addDeviceFounded(SearchResult searchResult) {
        this.mList.add(searchResult);
    }

    /**
     * Each call replaces the list and the client. Only the bond listener is registered here; the
     * state listener is registered in openBluetooth and the status listener in connect.
     */
    public void initBle(Context context) {
        this.mList = new ArrayList<>();
        this.mClient = getBleManager(context);

        this.mSearchResponse = new SearchResponse() {
            @Override
            public void onSearchStarted() {
                if (mIBleScanListener != null) mIBleScanListener.onScanStarted();
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // mList is null after destroy, so late search results are ignored rather than
                // throwing.
                if (mList != null) {
                    Log.e("zdx", "----" + device.getName() + "---mList---" + mList.size());
                    // A device advertising again across the three BLE rounds and the classic round
                    // is reported only on its first sighting.
                    boolean isContain = mList.contains(device);
                    if (!isContain) {
                        mList.add(device);
                        if (mIBleScanListener != null) mIBleScanListener.onDeviceFounded(device);
                    }
                }
            }

            @Override
            public void onSearchStopped() {
                if (mIBleScanListener != null) mIBleScanListener.onScanStop();
            }

            @Override
            public void onSearchCanceled() {
                if (mIBleScanListener != null) mIBleScanListener.onScanCanceled();
            }
        };
        this.mBleConnectStatusListener = new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String mac, int status) {
                // 16: 已连接, 32: 已断开
                if (status == 16) {
                    isConnected = true;
                } else if (status == 32) {
                    isConnected = false;
                    if (mConnectListener != null) mConnectListener.onDisConnected(mac);
                }
            }
        };

        // Bond changes are received but not acted on.
        this.mBluetoothBondListener = new BluetoothBondListener() {
            @Override
            public void onBondStateChanged(String mac, int bondState) {
            }
        };

        this.mClient.registerBluetoothBondListener(mBluetoothBondListener);

        this.mBluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                // Only the change to open is forwarded; closing the adapter produces no callback.
                if (mIBleStateListener != null)
                    if (openOrClosed) {
                        mIBleStateListener.onBleOpen();
                    }
            }
        };
    }

    private BluetoothClient getBleManager(Context context) {
        return new BluetoothClient(context);
    }

    /**
     * The listener replaces any earlier one. onBleOpen arrives later through the state listener,
     * not as a return value of this call.
     */
    public void openBluetooth(IBleStateListener listener) {
        if (mClient != null) {
            this.mIBleStateListener = listener;
            mClient.openBluetooth();
            mClient.registerBluetoothStateListener(mBluetoothStateListener);
        }
    }

    public void closeBluetooth() {
        if (mClient != null) {
            mClient.closeBluetooth();
        }
    }

    /**
     * No null check, so this requires initBle to have run.
     */
    public boolean isBlueOpen() {
        return mClient.isBluetoothOpened();
    }

    /**
     * Works before initBle. It returns true whenever the platform has a default Bluetooth adapter
     * and does not query BLE capability itself.
     */
    public boolean isSupportBle() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Returns the library's status value for mac and, like isBlueOpen, requires initBle.
     */
    public int getConnectStatus(String mac) {
        return mClient.getConnectStatus(mac);
    }


    // 停止扫描
    public void cancelScan() {
        if (mClient != null) mClient.stopSearch();
    }

    // 断开该蓝牙连接
    public void disConnectDevice(String mac) {
        if (mClient != null) mClient.disconnect(mac);
    }

    /**
     * Stops scanning, clears queued requests for mac under the three request-type flags, and
     * refreshes the cached services. It then unregisters all three library listeners. Callback
     * fields are cleared afterwards, so library responses that arrive late find null and are
     * dropped. mClient and the state listener field stay set, but scan and connect need initBle
     * again, because mSearchResponse and mBleConnectStatusListener are now null.
     */
    public void destroy(String mac) {
        if (mClient != null) {
            mClient.stopSearch();
            mClient.clearRequest(mac, 1);
            mClient.clearRequest(mac, 2);
            mClient.clearRequest(mac, 4);
            mClient.refreshCache(mac);
            mClient.unregisterConnectStatusListener(mac, mBleConnectStatusListener);
            mClient.unregisterBluetoothBondListener(mBluetoothBondListener);
            mClient.unregisterBluetoothStateListener(mBluetoothStateListener);
        }

        // Undoes only the subscription on the Contast service and readable-characteristic pair;
        // subscriptions made with other UUIDs stay active.
        unIndicate(mac, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_READABLE);

        if (mBleConnectStatusListener != null) mBleConnectStatusListener = null;
        if (mBluetoothBondListener != null) mBluetoothBondListener = null;
        if (mIBleScanListener != null) mIBleScanListener = null;
        if (mConnectListener != null) mConnectListener = null;
        if (mIBleIndicateListener != null) mIBleIndicateListener = null;
        if (mIBleWriteListener != null) mIBleWriteListener = null;
        if (mSearchResponse != null) mSearchResponse = null;
        mList = null;
        isConnected = false;
        // Disposing a timer that has already fired does nothing, so this is harmless after a
        // finished connect.
        if (mDisposable != null) mDisposable.dispose();
    }

    // 蓝牙通知特征 订阅
    public void indicate(String MAC, String serviceUUID, String characterUUID, IBleIndicateListener callback) {
        if (mClient != null) {
            this.mIBleIndicateListener = callback;
            mClient.notify(MAC, UUID.fromString(serviceUUID), UUID.fromString(characterUUID), new BleNotifyResponse() {
                @Override
                public void onNotify(UUID service, UUID character, byte[] value) {
                    if (mIBleIndicateListener != null) mIBleIndicateListener.onCharacteristicChanged(value);
                }

                @Override
                public void onResponse(int code) {
                    // Library result code 0 means the subscription was set up; any other code is
                    // passed through unchanged.
                    if (code == 0) {
                        if (mIBleIndicateListener != null) mIBleIndicateListener.onIndicateSuccess();
                        // 订阅成功
                    } else {
                        if (mIBleIndicateListener != null) mIBleIndicateListener.onIndicateFailure(code);
                    }
                }
            });
        }
    }

    // 断开订阅
    public void unIndicate(String MAC, String serviceUUID, String characterUUID) {
        if (mClient != null) {
            mClient.unnotify(MAC, UUID.fromString(serviceUUID), UUID.fromString(characterUUID), new BleUnnotifyResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
        }
    }

    // 写数据
    public void write(String MAC, String uuid_service, String uuid_write, byte[] data, final IBleWriteListener callback) {
        if (mClient != null) {
            this.mIBleWriteListener = callback;
            mClient.write(MAC, UUID.fromString(uuid_service), UUID.fromString(uuid_write), data, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code == 0) {
                        if (mIBleWriteListener != null) mIBleWriteListener.onWriteSuccess();
                        // 写成功
                    } else {
                        if (mIBleWriteListener != null) mIBleWriteListener.onWriteFailure(code);
                        // 写失败
                    }
                }
            });
        }
    }

    // 读数据
    public void read(String MAC, String uuid_service, String uuid_read) {
        if (mClient != null) {
            mClient.read(MAC, UUID.fromString(uuid_service), UUID.fromString(uuid_read), new BleReadResponse() {
                @Override
                public void onResponse(int code, byte[] data) {
                }
            });
        }
    }

    /**
     * Registers the status listener immediately, then connects 500 ms later on the main thread. A
     * call at t=0 therefore catches status events from t=0 on, while onStartConnect and the
     * connect itself happen at about t=500 ms.
     */
    @SuppressLint("CheckResult")
    public void connect(final String mac, IBleConnectStatusListener listener) {
        if (mClient != null) {
            this.mConnectListener = listener;
            mDisposable =
                    Flowable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            BleConnectOptions options = new BleConnectOptions.Builder()
                                    .setConnectRetry(3)    // 连接如果失败重试3次
                                    .setConnectTimeout(5000)   // 连接超时5s
                                    .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                                    .setServiceDiscoverTimeout(5000)  // 发现服务超时5s
                                    .build();

                            if (mConnectListener != null) mConnectListener.onStartConnect();

                            // The options allow up to 3 retries with a 5 s timeout, for both
                            // connecting and service discovery, before onResponse reports failure.
                            mClient.connect(mac, options, new BleConnectResponse() {
                                // 连接结果返回
                                // code非零表示失败
                                // data为BleGattProfile类，包含本次连接获取的所有服务、特征和描述的UUID清单
                                @Override
                                public void onResponse(int code, BleGattProfile data) {
                                    // Success also passes the discovered GATT profile and the mac
                                    // it belongs to.
                                    if (code == 0) {
                                        //成功
                                        if (mConnectListener != null)
                                            mConnectListener.onConnectSuccess(code, data, mac);
                                    } else {
                                        if (mConnectListener != null) mConnectListener.onConnectFail();
                                    }
                                }
                            });
                        }
                    });
            mClient.registerConnectStatusListener(mac, mBleConnectStatusListener);
        }
    }

    /**
     * 扫描附近的蓝牙设备
     *
     * @param listener IBleScanListener
     */
    public void scan(IBleScanListener listener) {
        // mList is not cleared between scans, so devices found in an earlier scan are not reported
        // again until initBle resets it.
        if (mClient != null) {
            this.mIBleScanListener = listener;

            SearchRequest request = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(3000, 3)   // 先扫BLE设备3次，每次3s
                    .searchBluetoothClassicDevice(5000) // 再扫经典蓝牙5s
                    .searchBluetoothLeDevice(2000)      // 再扫BLE设备2s
                    .build();
            // mSearchResponse is null after destroy, so the scan silently does nothing until
            // initBle runs again.
            if (mSearchResponse != null) mClient.search(request, mSearchResponse);

        }
    }
}
