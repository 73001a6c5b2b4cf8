/*
 * Holds fixed values for the service base URL, crash log name and upgrade app type, plus paths for
 * a downloaded JS patch bundle under the app's private files directory.
 */
package com.melvirel.health.app.base.constant;

import com.melvirel.health.app.MainApplication;

/**
 * The patch paths are computed once, when this class first loads, so MainApplication.getInstance()
 * must already return an instance by then.
 */
public class Constants {
	
	/**
	 * 基础服务接口地址
	 */
	public static final String BASE_SERVICE_URL = "http://www.health-service.example/app/";
	
	/**
	 * 日志文件名称
	 */
	public static final String LOG_FILE = "crash";
	
	/**
	 * app升级接口类型
	 */
	public static final String APP_TYPE = "MelviRel_Android";
	
	/**
	 * 补丁JS包目录路径
	 */
	public static String BUNDLE_FOLDER_PATH = MainApplication.getInstance().getFilesDir().getAbsolutePath() + "/patch";
	/**
	 * 补丁js包路径
	 */
	public static String BUNDLE_JS_FILE_PATH = BUNDLE_FOLDER_PATH + "/index.android.bundle";
	/**
	 * 补丁js包版本信息文件路径
	 */
	public static String BUNDLE_VERSION_FILE_PATH = BUNDLE_FOLDER_PATH + "/patch_version.xml";
}
