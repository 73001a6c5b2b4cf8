/*
 * Groups static helpers around Android system services: package signature, metadata, version,
 * clipboard, keyboard, app launch, process state, IMEI and patch version. Most lookups catch their
 * own exceptions and return a fallback value: an empty string, "0", null or false. getUmengChannel
 * and launchApp report problems through ToastUtils, so that class must be initialized before they
 * run.
 */
package com.melvirel.health.app.base.tools;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melvirel.health.app.base.constant.Constants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

/**
 * 硬件相关工具类
 * 
 * 
 */
public class SystemUtils {
	
	private SystemUtils() {

	}
	
	/**
	 * 获得本应用的签名字符串
	 * 
	 * @param context
	 * @return
	 */
	public static String getSign(Context context) {
		// Scans every installed package for the hard-coded package name and returns the first
		// signature as a char string. It returns null when no package matches.
		List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
		PackageInfo packageinfo = null;
		Iterator<PackageInfo> iter = apps.iterator();
		while (iter.hasNext()) {
			packageinfo = iter.next();
			String packageName = packageinfo.packageName;
			if (packageName.equals("com.melvirel.health.app")) {
				return packageinfo.signatures[0].toCharsString();
			}
		}
		return null;
	}
	
	/**
	 * 复制到剪切板
	 */
	@SuppressWarnings("deprecation")
	public static void copyToClipboard(Context context, String sText) {
		// API 11 and later use the content ClipboardManager with the package name as clip label;
		// older versions use the deprecated text ClipboardManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager cbm = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(context.getApplicationContext().getPackageName(), sText);
			cbm.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager cbm = (android.text.ClipboardManager) context.getApplicationContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cbm.setText(sText);
		}
	}
	
	public static String getMetaData(String key, Context context) throws Exception {
		ApplicationInfo appInfo = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		// Throws if the metaData bundle is null. A key absent from a non-null bundle yields the
		// string "null" rather than a null reference.
		return String.valueOf(appInfo.metaData.get(key));
	}
	
	/**
	 * 获取友盟渠道号
	 * @param context
	 * @return
	 */
	public static String getUmengChannel(Context context) {
	    // Any failure in getMetaData leaves the empty string, prints a message and shows a toast,
	    // so callers such as the upgrade check receive "".
	    String channel = "";
        try {
            channel = getMetaData("UMENG_CHANNEL", context);
        } catch (Exception e) {
            System.out.println("渠道获取失败");
            ToastUtils.custom("渠道获取失败");
        }
	    return channel;
	}
	
	/**
	 * 获取应用程序版本号
	 * @param ctx
	 * @return
	 */
	public static String getAppVersionCode(Context ctx) {
		// Stays "0" if the lookup throws; otherwise the integer version code becomes its decimal
		// string, e.g. 42 gives "42".
		String versionCode = "0";
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = ctx.getApplicationContext().getPackageManager();
			// getPackageName()是当前应用的包名，0表示不附加标志
			PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);
			versionCode = packageInfo.versionCode + "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * 获取应用程序版本名
	 * @param ctx
	 * @return
	 */
	public static String getAppVersionName(Context ctx) {
		// Stays null if the package is not found, with nothing logged.
		String versionName = null;
		try {
			PackageManager packageManager = ctx.getApplicationContext().getPackageManager();
			// getPackageName()是当前应用的包名，0表示不附加标志
			PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	/**
	 * 打开或关闭软键盘
	 */
	public static void toggleSoftKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the current state: it opens the keyboard if hidden and hides it if shown, with
		// HIDE_NOT_ALWAYS as the hide flag.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	/**
	 * 强制打开软键盘
	 *
	 */
	  public static void openKeybord(EditText mEditText,Context mContext){ 
	        InputMethodManager imm = (InputMethodManager)
	            mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
	        // Requests the keyboard for the given field and then toggles with SHOW_FORCED, so the
	        // keyboard is requested twice.
	        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED); 
	        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
	                            InputMethodManager.HIDE_IMPLICIT_ONLY); 
	  }  

	    public static void closeKeybord(IBinder windowToken, Context mContext){  
	        InputMethodManager imm = (InputMethodManager)  
	        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  

	        // Hides the keyboard attached to the given window token with no flags.
	        imm.hideSoftInputFromWindow(windowToken,0);  
	    }
	
	public static void selectEditContent(EditText et) {
		CharSequence text = et.getText();
		// Selects the whole text only when it is Spannable, e.g. "abc" gets selection 0 to 3;
		// other text types are left unchanged.
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable)text;
			Selection.setSelection(spanText, 0, text.length());
		}
	}
	
	/**
	 * 启动App应用
	 * @param ctx
	 * @param packageName
	 */
	public static void launchApp(Context ctx, String packageName) {
		PackageManager packageManager = ctx.getPackageManager();
		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		// A null intent means the package is not installed or has no launch activity; the user
		// gets a toast and nothing is started.
		if (null == launchIntent) {
			ToastUtils.custom("无法启动，该应用未安装");
			return;
		}
		ctx.startActivity(launchIntent);
	}
	
	/**
	 * 检查程序是否已安装
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		// Null or empty names return false without querying. A name the package manager cannot
		// resolve also returns false through NameNotFoundException.
		if (packageName != null && !"".equals(packageName)) {
			try {
				context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 判断APP是否处于后台
	 * @param context
	 * @return
	 */
	public static boolean isBackground(Context context) {
		boolean background = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// Only the process named after this package is checked. Any importance other than
		// FOREGROUND counts as background, and no match leaves false.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				Log.i(context.getPackageName(), "此appimportace =" + appProcess.importance
						+ ",context.getClass().getName()=" + context.getClass().getName());
				if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					Log.i(context.getPackageName(), "处于后台" + appProcess.processName);
					background = true;
				} else {
					Log.i(context.getPackageName(), "处于前台" + appProcess.processName);
					background = false;
				}
				break;
			}
		}
		return background;
	}
	
	/**
	 * 获取手机IMEI码
	 * @param ctx
	 * @return
	 */
	public static String getIMEI(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns whatever TelephonyManager.getDeviceId reports for this device.
		return tm.getDeviceId();
	}
	
	/**
	 * 获取补丁版本号
	 * @return
	 */
	public static String getPatchVersion() {
        // Reads the version file at Constants.BUNDLE_VERSION_FILE_PATH and joins its lines without
        // separators. It then strips every dot, so "1.2.3" becomes "123"; a missing file or read
        // error returns "".
        try (FileInputStream inputReader = new FileInputStream(Constants.BUNDLE_VERSION_FILE_PATH);
             BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputReader))) {
            String line="";
            String result="";  
            while((line = bufReader.readLine()) != null) {
                result += line;  
            }
            return result.replace(".", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
	}
}
