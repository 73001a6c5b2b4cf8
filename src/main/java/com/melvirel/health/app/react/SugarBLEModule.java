/*
 * Bridges a React Native call to a Bluetooth LE blood glucose meter and returns a reading to
 * JavaScript through a callback. connectBloodSugar stores the callback and checks location
 * permission on the activity's UI thread. initScan then turns Bluetooth on if needed, and bleScan
 * looks for a device whose name contains "ioland". A match is connected, and after a one-second
 * wait indicate subscribes to notifications and writes a time packet from getSendHex(0). Every
 * notification then passes through getVersion, getBleInfo and showContent, which share device,
 * mSnNumber, mType and callback: identification frames get a reply packet and fill the serial and
 * product fields, and a type 0x03 frame yields the reading sent to JS.
 */
package com.melvirel.health.app.react;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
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
import com.melvirel.ble.module.util.StringUtil;
import com.melvirel.ble.module.util.ZBleManager;
import com.melvirel.ble.module.util.ZDigitalTransTool;
import com.melvirel.ble.module.util.ZHexUtil;
import com.melvirel.ble.module.util.ZPermissionUtil;
import com.melvirel.ble.module.util.ZTimeTool;
import com.melvirel.health.app.MainActivity;
import com.melvirel.health.app.base.tools.ToastUtils;

import java.util.Arrays;

public class SugarBLEModule extends ReactContextBaseJavaModule {
    /**
     * Application context from the bridge, used to initialise the BLE manager and to show toasts.
     */
    private Context mContext;
    /**
     * Callback for the measurement in progress. It is replaced on every connectBloodSugar call,
     * invoked with "error" when a scan ends with no match or with the reading text, and set to
     * null once a reading is sent.
     */
    private Callback callback;
    public SugarBLEModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext=reactContext;
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name, so the JS side must use
        // the same string.
        return "SugarBLEModule";
    }

    /**
     * Singleton manager, fetched and initialised in initScan; every later BLE step uses it, so
     * initScan must run first.
     */
    private ZBleManager mBleManager;
    /**
     * Scan result of the matched meter; its address is the target of connect, indicate and the
     * replies written in getVersion.
     */
    private SearchResult device;

    @ReactMethod
    public void connectBloodSugar(Callback callback) {
        try {
            this.callback=callback;
            // A new measurement forgets the meter found by an earlier one.
            device=null;
            // Permission prompts and toasts go through the activity, so the work is posted to its
            // UI thread. The catch below only covers getting the activity and posting; exceptions
            // thrown later inside run() are not caught there.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When coarse location permission is missing it is requested first, and
                    // scanning starts only from the success callback.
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

        }catch (Exception e){
            ToastUtils.custom("请点击允许APP读取您的设备权限,并重试");
        }
    }

    private void initScan() {
        mBleManager = ZBleManager.getInstance();
        mBleManager.initBle(mContext);
        // Without BLE support only a toast is shown; with Bluetooth off, openBluetooth is asked to
        // turn it on and scanning waits for onBleOpen.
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
                // device is set on a match and cleared when a new measurement starts.
                if (device==null){
                    callback.invoke("error");
                    Toast.makeText(mContext,"未发现蓝牙血糖仪，请打开蓝牙设备",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onDeviceFounded(SearchResult sr) {
                if (sr != null) {
                    Log.e("zdw","device Name:"+sr.getName()+"   device Address"+sr.getAddress());
                    // Only advertised names containing "ioland" are taken, and the match is stored
                    // before connect() because connect reads the address from device. Each
                    // matching report calls connect again.
                    if (sr.getName() != null && sr.getName().contains("ioland")) {
                        device=sr;
                        connect();
                        Log.e("zdw","onScanning");

                    }
                }

            }
        });
    }

    private void connect() {
        mBleManager.connect(device.getAddress(), new IBleConnectStatusListener() {
            @Override
            public void onStartConnect() {
                Log.e("zdw","开始接连蓝牙");
            }

            @Override
            public void onConnectFail() {
                Log.e("zdw","接连蓝牙失败");
            }

            @Override
            public void onConnectSuccess(int code, BleGattProfile data, String mac) {
                Log.e("zdw","接连蓝牙成功");
                try {
                    // Waits one second on the callback's thread before subscribing; indicate reads
                    // the address from device, not from the mac parameter.
                    Thread.sleep(1000);
                    indicate(device.getAddress());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisConnected(String mac) {
                Log.e("zdw","蓝牙连接已取消");
            }
        });
    }

    @SuppressLint("CheckResult")
    private void write(String address, final byte[] data) {
        // Targets CHARACTERISTIC_WRITEABLE in GATT_SERVICE_PRIMARY; the outcome is only logged, so
        // a failed write is neither retried nor reported to JS.
        mBleManager.write(address, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_WRITEABLE, data, new IBleWriteListener() {
            @Override
            public void onWriteSuccess() {
                Log.e("zdw", "写入数据成功:" + Arrays.toString(data));
            }

            @Override
            public void onWriteFailure(int code) {
                Log.e("zdw", "写入数据失败:" + Arrays.toString(data));
            }
        });
    }

    private void indicate(final String address) {
        // Notifications come from CHARACTERISTIC_READABLE, and the handshake opens with
        // getSendHex(0) once the subscription succeeds.
        mBleManager.indicate(address, Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_READABLE, new IBleIndicateListener() {
            @Override
            public void onIndicateSuccess() {
                Log.e("zdw","订阅成功");
                write(address, ZHexUtil.hexStringToBytes(getSendHex(0)));
            }

            @Override
            public void onIndicateFailure(int code) {
                Log.e("zdw","订阅失败");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                Log.e("zdw", "收到data==" + Arrays.toString(data));
                // All three handlers see every frame and each filters by header and type;
                // getVersion runs first, so its reply is written before getBleInfo parses the same
                // frame.
                getVersion(data);
                getBleInfo(data);
                showContent(data);
            }
        });
    }

    /**
     * Builds a time packet as an uppercase hex string: header 0x5A, type 0x0A, packet number num,
     * then the current two-digit year, month, day, hour, minute and second, followed by one check
     * byte. If the formatted time does not split into six fields, the empty string is returned.
     */
    public static String getSendHex(int num){
        String strCurTime = ZTimeTool.getCurrentDateTime("yy-MM-dd-HH-mm-ss");
        String[] arrTime = strCurTime.split("-");
        String hexSend = "";
        if (arrTime.length != 6)
            return hexSend;
        int head = 0x5A;
        int type = 0x0A;
        int pack_num = num;
        int year = Integer.parseInt(arrTime[0]);
        int month = Integer.parseInt(arrTime[1]);
        int day = Integer.parseInt(arrTime[2]);
        int hour = Integer.parseInt(arrTime[3]);
        int minute = Integer.parseInt(arrTime[4]);
        int second = Integer.parseInt(arrTime[5]);
        int count = 2;
        // checksum byte appended after the packet fields
        int sum = head + type + pack_num + year + month + day + hour + minute + second + count;

        // The sum also counts count = 2, which is not itself in the packet, and only its low byte
        // is kept: if everything adds up to 302 (0x12E), the cast gives 0x2E and "2E" is appended.
        byte[] bytes = new byte[]{(byte) head, (byte) type, (byte) pack_num, (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second};
        String hex = ZHexUtil.encodeHexStr(bytes);
        String hexBCC = ZHexUtil.encodeHexStr(new byte[]{(byte) sum});
        int len = hexBCC.length();
        // Keeps the last two hex characters of the encoded check byte.
        hexBCC = hexBCC.substring(len - 2, len);
        hexSend = String.format("%s%s", hex, hexBCC);
        return hexSend.toUpperCase();
    }

    /**
     * Returns a fixed packet that ignores the clock, "5A0B050E0B080C12A90000", with no computed
     * check byte; getVersion sends it for identification frames whose length is neither 15 nor 18.
     */
    public static String getSendHex(){
        int head = 0x5A;
        int type = 0x0B;
        int pack_num = 5;
        int year = 14;
        int month = 11;
        int day = 8;
        int hour = 12;
        int minute = 18;
        int count = 0xA9;
        int zero1 = 0;
        int zero2 = 0;

        byte[] bytes = new byte[]{(byte) head, (byte) type, (byte) pack_num, (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) count,(byte) zero1,(byte) zero2};
        String hex = ZHexUtil.encodeHexStr(bytes);
        return hex.toUpperCase();
    }

    /**
     * Set to 2 for 15- or 18-byte identification frames and to 1 for other lengths.
     */
    private int agreement_type;
    private void getVersion(byte[] data) {
        if (data == null)
            return;
        int dataLength = data.length;
        // Frames must start with 0x55 and carry their type in byte 2; showContent and getBleInfo
        // apply the same header check.
        int sHead = data[0];
        if (sHead != 0x55)
            return;
        byte nType = data[2];
        // On a type 0x00 frame, the frame length selects the protocol. A 15- or 18-byte frame is
        // answered with getSendHex(3); any other length is answered with the fixed 0x0B
        // packet.
        if (nType == 0x00) {
            if (dataLength == 15 || dataLength == 18) {
                agreement_type = 2;
                write(device.getAddress(), ZHexUtil.hexStringToBytes(getSendHex(3)));
                // mType is taken from byte 4 here as well, so it is set even before getBleInfo
                // handles the same frame.
                mType = getTypeStr(data[4]);
            } else {
                agreement_type = 1;
                write(device.getAddress(), ZHexUtil.hexStringToBytes(getSendHex()));
            }

        }
    }
    private void showContent(byte[] data) {
        if (data == null)
            return;
        int sHead = data[0];
        if (sHead != 0x55)
            return;
        byte nType = data[2];

        // A type 0x03 frame carries the reading: bytes 3 to 7 hold the measurement time and bytes
        // 9 and 10 the value, low byte first.
        if (nType == 0x03) {
            byte year = data[3];
            byte month = data[4];
            byte day = data[5];
            byte hour = data[6];
            byte minute = data[7];

            byte sumLeft = data[10];
            byte sumRight = data[9];

            // Putting the high byte first lets the hex string parse as one number: data[9] = 0x6C
            // and data[10] = 0x00 give "006C", which is 108.
            byte[] sums = new byte[]{sumLeft, sumRight};
            String strSum = ZHexUtil.encodeHexStr(sums);
            int sumNum = Integer.valueOf(strSum, 16);
            // Dividing by 18 converts mg/dL to mmol/L, so 108 becomes 6.0 before
            // StringUtil.formatTo1 formats it.
            String resultFormat = StringUtil.formatTo1(sumNum / 18.0);
            String content;
            // A non-empty mSnNumber means getBleInfo has parsed an identification frame; the two
            // branches differ only in the logged text and in the separator of the string sent to
            // JS.
            if (!TextUtils.isEmpty(mSnNumber)) {
                content = String.format("序列号:%s---产品名称:%s---%s年%s月%s日%s时%s分,获取测量的血糖值:%smmol/L",
                        mSnNumber, mType, year, month, day, hour, minute, resultFormat);
                Log.e("zdw", "11111" + content);
                // A React Native Callback permits only one invocation, so only the first result
                // of a connectBloodSugar call is sent to JS.
                if (callback != null) callback.invoke(String.format("测量结果::%smmol/L",resultFormat));
            } else {
                content = String.format("产品名称:%s---%s年%s月%s日%s时%s分,获取测量的血糖值:%smmol/L",
                        mType, year, month, day, hour, minute, resultFormat);
                Log.e("zdw", "2222" + content);
                if (callback != null) callback.invoke(String.format("测量结果:%smmol/L",resultFormat));
            }
            // With the callback cleared, later 0x03 frames only log their reading.
            callback = null;
        } else if (nType == 0x05) {
            // An end-of-measurement frame, type 0x05, is only logged.
            Log.e("zdw", "收到data==" + "收到测量结束包");
        }
    }
    /**
     * Serial number decoded by ZDigitalTransTool from the latest identification frame; it stays
     * null until one arrives.
     */
    private String mSnNumber;
    /**
     * Product name from getTypeStr; empty until an identification frame is parsed, or when its
     * code is unknown.
     */
    private String mType = "";
    private void getBleInfo(byte[] data) {
        if (data == null)
            return;
        int dataLength = data.length;
        // Only 15- and 18-byte frames are treated as identification frames that carry a serial
        // number.
        if ((dataLength != 18 && dataLength != 15))
            return;
        int sHead = data[0];
        if (sHead != 0x55)
            return;
        byte nType = data[2];
        if (nType == 0x00) {
            // The copy covers indices 8 to dataLength - 2, so the frame's final byte is left out.
            byte[] bytes = new byte[dataLength - 9];
            // The serial number runs from offset 8 up to the frame's last byte: nine bytes in an
            // 18-byte frame, six in a 15-byte one. The product code is byte 4.
            System.arraycopy(data, 8, bytes, 0, bytes.length);
            mSnNumber = ZDigitalTransTool.bytetoString(bytes);
            byte sType = data[4];
            mType = getTypeStr(sType);
        }
    }
    /**
     * Maps the product code from byte 4 to a display name. Codes 0x01 and 0x03 give the same name,
     * and any code outside 0x00 to 0x06 gives the empty string.
     */
    private String getTypeStr(byte sType) {
        String result = "";
        if (sType == 0x00) {
            result = "苹果";
        } else if (sType == 0x01) {
            result = "爱奥乐";
        } else if (sType == 0x02) {
            result = "海尔";
        } else if (sType == 0x03) {
            result = "爱奥乐";
        } else if (sType == 0x04) {
            result = "小米";
        } else if (sType == 0x05) {
            result = "道通";
        } else if (sType == 0x06) {
            result = "KANWEI";
        }
        return result;
    }
}
