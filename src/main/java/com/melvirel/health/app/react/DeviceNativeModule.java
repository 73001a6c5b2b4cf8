/*
 * Exposes small device helpers to JavaScript: the Android version check, channel name, IMEI, app
 * version, exit, and saving a Base64 image to the gallery. Each method answers through its React
 * Native callback, except exitApp, which has none. The image is written as a PNG under external
 * storage, inserted into MediaStore and then passed to the media scanner. The static helpers ask
 * for storage or phone state permission through MainActivity. The request is asynchronous, so the
 * calling method goes on before the user answers.
 */
package com.melvirel.health.app.react;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.melvirel.health.app.MainActivity;
import com.melvirel.health.app.MainApplication;
import com.melvirel.health.app.base.tools.SystemUtils;
import com.melvirel.health.app.base.tools.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;

public class DeviceNativeModule extends ReactContextBaseJavaModule {

    private Context mContext;
    private MediaScannerConnection mMediaConnection;
    public DeviceNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        return "DeviceNativeModule";
    }

    @ReactMethod
    public void checkAndroidVersion(Callback callback) {
        // The check runs in MainActivity. The callback always gets an empty string, so it only
        // signals that the call returned.
        MainActivity.getInstance().checkAndroidVersion();
        callback.invoke("");
    }

    @ReactMethod
    public void getUmengChannel(Callback callback) {
        callback.invoke(SystemUtils.getUmengChannel(mContext));
    }

    @ReactMethod
    public void getIMEI(Callback callback) {
        try {
            // If the permission is still missing, the IMEI lookup may throw. The catch then shows
            // a toast asking the user to grant it and retry.
            verifyDevicePermissions(MainActivity.getInstance());
            callback.invoke(SystemUtils.getIMEI(mContext));
        } catch (Exception e) {
            ToastUtils.custom("请点击允许APP读取您的设备权限,并重试");
        }
    }

    @ReactMethod
    public void getAppVersion(Callback callback) {
        callback.invoke(SystemUtils.getAppVersionName(mContext));
    }

    @ReactMethod
    public void exitApp(){
        MainApplication.getInstance().onTerminate();
    }

    /**
     * 将Base64图片保存到相册
     */
    @ReactMethod
    public void saveBase64Img(String base64Data, Callback callback){
        // If the decoded bytes are not an image, decodeByteArray returns null, so compress fails
        // inside the try and the callback gets the failure string.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        try {
            verifyStoragePermissions(MainActivity.getInstance());
            saveImageToGallery(mContext, bitmap);
            callback.invoke("保存成功");
        } catch (Exception e) {
            callback.invoke("保存失败");
        }
    }

    /**
     * Saves bmp as a full-quality PNG in the hnzb folder under external storage, registers it with
     * MediaStore and then asks the media scanner to index the file. Exceptions go to the caller.
     */
    public void saveImageToGallery(Context context, Bitmap bmp) throws Exception{
        // 首先保存图片
        File appDir = new File(Environment .getExternalStorageDirectory(), "hnzb");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The name is the current time in milliseconds, so saves made in different milliseconds do
        // not overwrite each other.
        String fileName = System.currentTimeMillis() + ".png";
        final File file = new File(appDir, fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        }

        // 其次把文件插入到系统图库
        MediaStore.Images.Media.insertImage(context.getContentResolver(),
                file.getAbsolutePath(), fileName, null);
        // 最后通知图库更新
        mMediaConnection = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                mMediaConnection.scanFile(file.getAbsolutePath(), file.getName());
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                mMediaConnection.disconnect();
            }
        });
        // The field must be assigned before connect, because both scanner callbacks use
        // mMediaConnection: once connected it scans the file, and when the scan completes it
        // disconnects.
        mMediaConnection.connect();
    }

    /**
     * The storage request and the phone state request both use this request code.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only write permission is checked, but both read and write are requested together.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }
    /**
     * Only READ_PHONE_STATE is requested.
     */
    public static void verifyDevicePermissions(Activity activity) {
        // Check if we have phone state permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        // The same pattern as the storage check, for the IMEI lookup.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            String[] permissionsPhoneState = {Manifest.permission.READ_PHONE_STATE};
            ActivityCompat.requestPermissions(activity, permissionsPhoneState, REQUEST_EXTERNAL_STORAGE);
        }
    }
}
