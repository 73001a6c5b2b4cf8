/*
 * Shows a splash screen that checks for a newer script patch before opening MainActivity.
 * asyncRetrive queries the HTTP proxy with this activity as callback; refreshHotUpgrade either
 * downloads the patch on a worker thread or moves on, and errors move on too. The worker reports
 * progress and completion through handler, whose DONE message calls nextPage.
 */
package com.melvirel.health.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirel.health.app.MainActivity;
import com.melvirel.health.app.R;
import com.melvirel.health.app.base.constant.Constants;
import com.melvirel.health.app.base.tools.FileUtils;
import com.melvirel.health.app.base.tools.PreferUtils;
import com.melvirel.health.app.base.tools.ProxyUtils;
import com.melvirel.health.app.base.tools.SystemUtils;
import com.melvirel.health.app.service.entity.UpdateBean;
import com.melvirel.health.app.ui.base.BaseActivity;

import java.io.File;

/**
 * 闪屏页
 *
 */
public class SplashActivity extends BaseActivity {

	private LinearLayout mUpdate;
	private TextView mTv;
	private static long DELAY_MILLIS = 2000;
	public static final Integer DOWNLOADING = 1;
	public static final Integer DONE = 2;
	/**
	 * Bound to the thread that creates the activity, so messages from the worker thread update
	 * views on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DOWNLOADING) {
				mTv.setText("正在加载:" + msg.obj.toString() + "%");
			} else if (msg.what == DONE) {
				nextPage();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.onCreateView(R.layout.activity_splash);

	}

	@Override
	protected void findWidgets() {
		mUpdate = this.findViewById(R.id.ll_update);
		mTv = this.findViewById(R.id.tv_update);
	}

	@Override
	protected void initComponent() {
		PreferUtils.put("hasEntered", true);
	}

	@Override
	protected void asyncRetrive() {
		ProxyUtils.getHttpProxy().hotUpgrade(this, Constants.APP_TYPE, SystemUtils.getAppVersionCode(this));
	}

	@Override
	protected void showErrorMessage(Integer errorCode, String errorMessage) {
		System.out.println(errorCode);
		// Any request error still leads to the main page, so the splash never stalls.
		nextPage();
	}

	// 由http代理按refreshMethod名称反射调用
	@SuppressWarnings("unused")
	protected void refreshHotUpgrade(UpdateBean bean) {
		File bundleVerFile = new File(Constants.BUNDLE_VERSION_FILE_PATH);
		// Without a version file, a patch is always downloaded.
		if (bundleVerFile.exists()) {
			String nativePatchVersion = SystemUtils.getPatchVersion();
			// Numeric comparison: e.g. server "5" against local "3" downloads, while "3" against
			// "3" skips; non-numeric text makes parseInt throw.
			if (Integer.parseInt(bean.getPatchNumber()) > Integer.parseInt(nativePatchVersion)) {
				executeHotUpdate(bean.getUrl(), subFileName(bean.getUrl()));
			} else {
				nextPage();
			}
		} else {
			executeHotUpdate(bean.getUrl(), subFileName(bean.getUrl()));
		}

	}

	/**
	 * 跳转到主页
	 */
	private void nextPage() {
		// Finishes the splash after DELAY_MILLIS so that pressing back does not return to it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}, DELAY_MILLIS);
	}

	/**
	 * 下载并解压补丁包
	 * 
	 * @param zipUrl
	 * @param zipName
	 */
	private void executeHotUpdate(final String zipUrl, final String zipName) {
		mUpdate.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Clears the folder first so files from an older patch do not mix with the new
					// one.
					FileUtils.delAllFile(Constants.BUNDLE_FOLDER_PATH);
					FileUtils.downloadFile(zipUrl, zipName, Constants.BUNDLE_FOLDER_PATH, handler);
					FileUtils.decompression(Constants.BUNDLE_FOLDER_PATH + zipName);
					FileUtils.deleteFile(Constants.BUNDLE_FOLDER_PATH + zipName);
					handler.obtainMessage(DONE).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// 补丁不完整: 清掉, 使用自带的JS包
					FileUtils.delAllFile(Constants.BUNDLE_FOLDER_PATH);
					// DONE is sent on failure too, so both outcomes end in nextPage.
					handler.obtainMessage(DONE).sendToTarget();
				}
			}
		}).start();
	}

	private String subFileName(String url) {
		// Keeps the leading slash, e.g. ".../patch.zip" gives "/patch.zip", which is appended
		// directly to BUNDLE_FOLDER_PATH.
		return url.substring(url.lastIndexOf("/"));
	}
}
