/*
 * Checks and requests runtime permissions for an activity through one shared instance. A request
 * attaches a fresh headless fragment under TAG and asks through it. The fragment then reports a
 * single success or failure to the listener and removes itself.
 */
package com.melvirel.ble.module.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.melvirel.ble.module.inter.IPermissionsListener;

/**
 * 动态权限: 用一个无界面的Fragment发起请求并接收用户的选择
 */
public class ZPermissionUtil {

    public static final String TAG = "ZPermissionUtil";
    private static final int REQUEST_CODE = 0x2A;

    private ZPermissionUtil() {
    }

    public static ZPermissionUtil getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final ZPermissionUtil INSTANCE = new ZPermissionUtil();
    }

    /**
     * Returns true only when every listed permission is granted; an empty list gives true.
     */
    public boolean isPermissions(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(Activity activity, IPermissionsListener listener, String... permissions) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.listener = listener;
        // commitNow attaches the fragment synchronously, because a fragment must be attached
        // before it can request permissions.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    public static class PermissionFragment extends Fragment {
        private IPermissionsListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Removal comes first so the fragment leaves on every path, including a foreign
            // request code or no listener; allowing state loss keeps the commit from throwing once
            // the activity has saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (requestCode != REQUEST_CODE || listener == null) {
                return;
            }
            // An empty result array, as a cancelled request gives, counts as failure; otherwise
            // every entry must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                listener.onPermissionsSuccess();
            } else {
                listener.onPermissionsFail();
            }
        }
    }
}
