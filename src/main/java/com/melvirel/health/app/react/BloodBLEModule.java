/*
 * Exposes a React Native method that finds a blood pressure meter over BLE, connects to it,
 * subscribes to its data and reports one measurement back to JavaScript. connectBloodPressure
 * stores the JS callback and checks location permission on the main activity's UI thread. initScan
 * makes sure Bluetooth is on, and bleScan scans and keeps the first matching device. connect
 * writes a start command, waits one second and then calls indicate to subscribe. getValueData2
 * rebuilds frames from the incoming chunks in the shared data_temp buffer and length field: a
 * 14-byte frame sends the result through the callback, and a 5-byte frame shows an error toast.
 */
package com.melvirel.health.app.react;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;
import com.melvirel.ble.module.constant.Contast;
import com.melvirel.ble.module.inter.IBleConnectStatusListener;
import com.melvirel.ble.module.inter.IBleIndicateListener;
import com.melvirel.ble.module.inter.IBleScanListener;
import com.melvirel.ble.module.inter.IBleStateListener;
import com.melvirel.ble.module.inter.IBleWriteListener;
import com.melvirel.ble.module.inter.IPermissionsListener;
import com.melvirel.ble.module.util.ZBleManager;
import com.melvirel.ble.module.util.ZHexUtil;
import com.melvirel.ble.module.util.ZPermissionUtil;
import com.melvirel.health.app.MainActivity;
import com.melvirel.health.app.base.tools.ToastUtils;

import java.util.Arrays;

public class BloodBLEModule extends ReactContextBaseJavaModule {

    private Context mContext;

    public BloodBLEModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        return "BloodBLEModule";
    }

    /**
     * Entry point from JavaScript. The callback receives either "error" when the scan ends without
     * a meter, or a formatted result string once a full result frame arrives.
     */
    @ReactMethod
    public void connectBloodPressure(Callback callback) {
        try {
            this.callback = callback;
            // A new measurement forgets the meter found by an earlier one.
            device = null;
            // Permission checks and requests go through MainActivity, so they run on its UI
            // thread.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Coarse location must be granted before BLE scan results are delivered on
                    // Android, so scanning starts only here or after the request succeeds. A
                    // refusal starts nothing and never invokes the callback.
                    if (!ZPermissionUtil.getInstance().isPermissions(MainActivity.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ZPermissionUtil.getInstance().requestPermissions(MainActivity.getInstance(), new IPermissionsListener() {
                                @Override
                                public void onPermissionsSuccess() {
                                    initScan();
                                }

                                @Override
                                public void onPermissionsFail() {

                                }
                            }, Manifest.permission.ACCESS_COARSE_LOCATION);
                    } else {
                        initScan();
                    } 
                }
            });
        } catch (Exception e) {
            // Any exception in this setup, such as a missing MainActivity instance, shows a toast
            // asking the user to allow the permission and retry.
            ToastUtils.custom("请点击允许APP读取您的设备权限,并重试");
        }
    }

    /**
     * The callback of the current measurement. The result path sets it to null after invoking it,
     * because a React Native callback may be invoked only once.
     */
    private Callback callback;
    /**
     * Sets up the shared ZBleManager with the application context. If Bluetooth is off, it asks to
     * turn it on and starts scanning only from onBleOpen.
     */
    private void initScan(){
        mBleManager = ZBleManager.getInstance();
        mBleManager.initBle(mContext);
        if (mBleManager.isSupportBle()) {
            if (!mBleManager.isBlueOpen()) {
                mBleManager.openBluetooth(new IBleStateListener() {
                    @Override
                    public void onBleOpen() {
                        bleScan();
                    }
                });
            } else {
                bleScan();
            }
        } else {
            Toast.makeText(mContext, "当前设备不支持", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a scan. The scan's listener decides what happens next: a matching device starts a
     * connection, and the end of the scan reports an error if no match was seen.
     */
    private void bleScan() {
        mBleManager.scan(new IBleScanListener() {
            @Override
            public void onScanStarted() {
                Log.e("zdw","onScanStarted");

            }

            @Override
            public void onScanCanceled() {


            }

            @Override
            public void onScanStop() {

                Log.e("zdw","onScanFinished");
                // Only onDeviceFounded sets device, and only for a matching name. A null here
                // means no matching meter has been seen in this measurement.
                if (device == null) {
                    // The JS side gets "error" in this case, and the user is asked to switch the
                    // meter on.
                    callback.invoke("error");
                    Toast.makeText(mContext, "未发现蓝牙血压仪，请打开蓝牙设备", Toast.LENGTH_LONG).show();
                    return;
                }

            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // Results whose name does not contain the expected model string are dropped, so
                // only that meter is connected to.
                if (device != null) {
                    Log.e("zdw","device Name:" + device.getName() + "   device Address" + device.getAddress());

                    // 过滤掉其它设备
                    if (!device.getName().contains("Bioland-BPM")) {

                        return;
                    } else {

                        // Each matching result overwrites device and calls connect, which reads
                        // the address from this field.
                        BloodBLEModule.this.device = device;
                        connect();
                        Log.e("zdw","onScanning");
                    }
                }
            }
        });
    }
    /**
     * Expected length of the frame now being rebuilt. It starts at 8, is set from the type byte at
     * index 2 of each frame, and keeps its last value between frames.
     */
    int length = 8;
    /**
     * Connects to the stored device. On success it sends the command built by
     * SugarBLEModule.getSendHex(1) and then subscribes for the meter's data.
     */
    private void connect() {
        mBleManager.connect(device.getAddress(), new IBleConnectStatusListener() {
            @Override
            public void onStartConnect() {
                Log.e("zdw", "开始接连蓝牙" );

            }

            @Override
            public void onConnectFail() {
                Log.e("zdw", "接连蓝牙失败" );

            }

            @Override
            public void onConnectSuccess(int code, BleGattProfile data, String mac) {
                Log.e("zdw", "接连蓝牙成功" );
                write(device.getAddress(), ZHexUtil.hexStringToBytes(SugarBLEModule.getSendHex(1)));
                try {
                    // The one-second pause on this callback's thread separates the write from the
                    // subscription, so indicate starts only after the command has been sent.
                    Thread.sleep(1000);
                    indicate(device.getAddress());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisConnected(String mac) {
                Log.e("zdw", "蓝牙连接已取消" );

            }
        });
    }

    @SuppressLint("CheckResult")
    private void write(String mac, final byte[] data) {
        mBleManager.write(mac, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_WRITEABLE, data, new IBleWriteListener() {
            @Override
            public void onWriteSuccess() {
                Log.e("zdw","写入数据成功:" + Arrays.toString(data));
            }

            @Override
            public void onWriteFailure(int code) {
                Log.e("zdw","写入数据失败:" + Arrays.toString(data));
            }
        });
    }

    /**
     * Subscribes to indications on the readable characteristic. Each changed value is one chunk of
     * the stream, which may hold part of a frame or more than one frame.
     */
    private void indicate(String address) {
        mBleManager.indicate(address, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_READABLE, new IBleIndicateListener() {
            @Override
            public void onIndicateSuccess() {
                Log.e("zdw","订阅成功");
            }

            @Override
            public void onIndicateFailure(int code) {
                Log.e("zdw","订阅失败");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                Log.e("zdw","收到data=="+ Arrays.toString(data));
                // Chunks of exactly 15 or 18 bytes are ignored. All other chunks go to the frame
                // reassembler.
                if(data.length !=15&&data.length !=18) {

                    getValueData2(data);
                }

            }
        });
    }
    /**
     * Reads the live pressure of an 8-byte progress frame from bytes 6 and 5, with byte 6 as the
     * high byte. The value is only logged.
     */
    private void setPreValue(byte[] data){
        byte[] valueArr = {data[6], data[5]};
        String strValue;
        try {
            strValue = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(valueArr), 16));
            Log.e("zdw007", String.format("过程值:%s", strValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 截取byte数组   不改变原数组
     * @param src   原数组
     * @param begin 起始索引
     * @param count 长度
     * @return 截取后的数组
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        // Throws if begin + count is past the end of src.
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**
     * byte数组合并
     */
    private byte[] byteMerger(byte[] byte_1, byte[] byte_2){
        // Returns a new array holding byte_1 followed by byte_2. Neither input is changed.
        byte[] byte_3 = new byte[byte_1.length+byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }

    /**
     * Bytes of the frame being rebuilt. It is empty between frames and is reset after each
     * complete frame is handled.
     */
    byte[] data_temp = {};
    private String mHighValue,mLowValue,mHeartValue;
    /**
     * Rebuilds frames from chunks. While fewer than 3 bytes are held, the type byte is not yet
     * known, so a chunk is appended first and the type is read afterwards. Otherwise bytes are
     * added until length is reached. When a chunk runs past the frame end, it is split and each
     * part is fed through again.
     */
    private void getValueData2(byte[] data) {
        if (data != null) {
            int excess_length = 0;
            if (data_temp.length < 3) {
                data_temp = byteMerger(data_temp,data);
                if (data_temp.length > 2) {
                    // Type 0xee gives a 5-byte error frame, 0x02 an 8-byte progress frame and 0x03
                    // a 14-byte result frame. Any other value leaves length unchanged.
                    switch (data_temp[2]) {
                        case (byte)0xee:
                            length = 5;
                            break;
                        case 0x02:
                            length = 8;
                            break;
                        case 0x03:
                            length = 14;
                            break;
                    }
                    //数据正好
                    if(data_temp.length == length){
                        switch (length) {
                            case 8:
                                setPreValue(data_temp);
                                break;
                            case 14:
                                try {
                                    // The systolic value is bytes 10 and 9 read as one big-endian
                                    // number. For example, 0x00 at index 10 and 0x78 at index 9
                                    // give 120. Diastolic (byte 11) and heart rate (byte 12) are
                                    // single unsigned bytes, so 0x50 gives 80.
                                    byte[] valueArrHigh = {data_temp[10], data_temp[9]};
                                    mHighValue = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(valueArrHigh), 16));
                                    byte[] valueArrLow = {data_temp[11]};
                                    mLowValue = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(valueArrLow), 16));
                                    byte[] valueArrHeart = {data_temp[12]};
                                    mHeartValue = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(valueArrHeart), 16));
                                    if (callback != null) callback.invoke(String.format("测量结果:高压:%s\t低压:%s\t心率:%s", mHighValue, mLowValue, mHeartValue));
                                    callback = null;
                                    Log.e("zdw007", String.format("111 收缩压:%s\t舒张压:%s\t心率:%s", mHighValue, mLowValue, mHeartValue));

                                } catch (Exception e) {
                                    Log.e("zdw007", e.toString());
                                }
                                break;
                            case 5:
                                Toast.makeText(mContext, "血压测量出错，测量中请保持坐姿、手势平稳，勿动", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        data_temp = new byte[]{};
                    } else if (data_temp.length > length) {
                        //数据过剩: 保留已读出类型的帧头, 其余字节按拼接处理
                        byte[] merged = data_temp;
                        // Example: a first chunk of 20 bytes with type 0x03. The first 3 bytes are
                        // kept, and the other 17 are fed back in. That overshoots 14 by 6, so 11
                        // bytes complete the frame and the last 6 start a new one.
                        data_temp = subBytes(merged, 0, 3);
                        getValueData2(subBytes(merged, 3, merged.length - 3));
                    }
                }
            } else if (data_temp.length < length) {
                //不够一方传递的数据，进行拼接
                if (data_temp.length + data.length < length) {
                    // The frame is still short, so the chunk is stored and the next indication
                    // continues it.
                    data_temp = byteMerger(data_temp,data);
                } else if(data_temp.length + data.length == length) {
                    //数据正好
                    data_temp = byteMerger(data_temp,data);
                    Log.e("zdw007","length："+length+"data_temp："+Arrays.toString(data_temp));
                    // The same handling as for a frame completed by its first chunk.
                    switch (length) {
                        case 8:
                            setPreValue(data_temp);
                            break;
                        case 14:
                            try {
                                byte[] valueArrHigh = {data_temp[10], data_temp[9]};
                                mHighValue = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(valueArrHigh), 16));

                                byte[] valueArrLow = {data_temp[11]};
                                mLowValue = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(valueArrLow), 16));

                                byte[] valueArrHeart = {data_temp[12]};
                                mHeartValue = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(valueArrHeart), 16));
                                if (callback != null) callback.invoke(String.format("测量结果:高压:%s\t低压:%s\t心率:%s", mHighValue, mLowValue, mHeartValue));
                                callback = null;
                                Log.e("zdw007", String.format("222 收缩压:%s\t舒张压:%s\t心率:%s", mHighValue, mLowValue, mHeartValue));

                            } catch (Exception e) {
                                Log.e("zdw007", e.toString());
                            }
                            break;
                        case 5:
                            Toast.makeText(mContext, "血压测量出错，测量中请保持坐姿、手势平稳，勿动", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    data_temp = new byte[]{};
                } else {
                    //数据过剩
                    excess_length = (data_temp.length + data.length - length);
                    // The bytes that complete the frame get the handling above; the remaining
                    // bytes start the next frame. If there are fewer than 3, its type is read after
                    // the next chunk.
                    getValueData2(subBytes(data,0,data.length - excess_length));
                    getValueData2(subBytes(data,data.length - excess_length,excess_length));
                }
            }
        }
    }

    // 血压仪
    private ZBleManager mBleManager;
    /**
     * Set only by a matching scan result. It is cleared at the start of each measurement, so
     * onScanStop can tell whether this scan found a meter.
     */
    private SearchResult device;
}
