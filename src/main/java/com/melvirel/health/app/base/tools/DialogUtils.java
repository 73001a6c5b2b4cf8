/*
 * Builds the app's dialogs. createDialog wraps a themed Dialog, and setDialogWindowAttr turns a
 * dialog into a right-side panel. showUpdateAppDialog inflates the update layout, adjusts its text
 * by network type and sends the user to a browser download URL on confirm.
 */
package com.melvirel.health.app.base.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirel.health.app.R;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Dialog工具类
 * 
 * 
 */
public class DialogUtils {
	
	private static ConcurrentHashMap<String, Dialog> loadingCache = new ConcurrentHashMap<String, Dialog>();
	private static ConcurrentHashMap<Object, Dialog> errorCache = new ConcurrentHashMap<Object, Dialog>();
	
	private DialogUtils() {

	}
	
	/**
	 * 创建一个Dialog
	 * 
	 * @param context
	 * @param style
	 * @return
	 */
	public static Dialog createDialog(Context context, int style) {
		// Only applies the given theme; the caller sets content and behaviour.
		return new Dialog(context, style);
	}
	
	/**
	 * 判断是activity还是fragment
	 * 
	 * @param context
	 * @return
	 */
	private static boolean isFragment(Object context) {
		// True only for support-library Fragment instances; any other object, including an
		// Activity, gives false.
		return context instanceof Fragment;
	}
	
	public static void setDialogWindowAttr(Dialog dlg, Context ctx) {
		Window window = dlg.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		lp.gravity = Gravity.RIGHT;
		// Width is 85% of screen width truncated to int, e.g. a 1080 px screen gives (int)(0.85 ×
		// 1080) = 918 px. The dialog is anchored right at full height.
		lp.width = (int) (0.85 * ScreenUtils.getPhoneWidth(ctx));
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

		window.setAttributes(lp);
	}
	
	/**
	 * context must be an Activity so the dialog can attach to its window; url is passed unchanged
	 * to IntentUtils.startBrowserIntent.
	 */
	public static void showUpdateAppDialog(final Activity context, final String url) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update_app, null);
        final Dialog updateAppDialog = DialogUtils.createDialog(context, R.style.Dialog_Common);
        updateAppDialog.setContentView(view);
        updateAppDialog.setCanceledOnTouchOutside(true);
        updateAppDialog.setCancelable(true);

        TextView updateDescTxt = view.findViewById(R.id.tv_update_content_desc);
        ImageView noWifiImg = view.findViewById(R.id.iv_update_no_wifi);
        Button cancelBtn = view.findViewById(R.id.fbtn_update_cancel);
        Button confirmBtn = view.findViewById(R.id.fbtn_update_confirm);

        // On Wi-Fi the no-Wi-Fi image is hidden and the text asks whether to update; otherwise the
        // image stays visible beside a "new version found" message.
        if (NetWorkUtils.isWifiDataEnable(context)) {// wifi
            noWifiImg.setVisibility(View.GONE);
            updateDescTxt.setText("是否更新应用?");
        } else {
            updateDescTxt.setText("发现新版本，请更新新版本");
        }
        // These later calls override the earlier true values, so the dialog closes only through
        // its two buttons.
        updateAppDialog.setCanceledOnTouchOutside(false);
        updateAppDialog.setCancelable(false);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                updateAppDialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dismisses first so the dialog does not stay attached while the browser opens.
                updateAppDialog.dismiss();
                IntentUtils.startBrowserIntent(context, url);
            }
        });

        updateAppDialog.show();
    }
	
}
