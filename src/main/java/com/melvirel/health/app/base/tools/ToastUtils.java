/*
 * Shows short toasts using a context stored once by init. custom depends on init having run first,
 * because the stored context starts as null.
 */
package com.melvirel.health.app.base.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示消息工具类
 * 
 *
 */
public class ToastUtils {

	private static Context context = null;

	private ToastUtils() {
		
	}
	
	public static void init(Context ctx) {
	    context = ctx;
	}

	public static void custom(CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
