/*
 * Holds app-wide values: name, platform and app version strings, the crash cache folder, the store
 * page address, and mutable screen size fields.
 */
package com.pelnemex.screenrecord.util;

import android.os.Build;

import com.pelnemex.screenrecord.GlobalApplication;

public class Constanst {
	public static final String APP_NAME = "Android ScreenRecord";
	public static final String CNET = "";
	public static final String OS_VERSION = "Android " + Build.VERSION.RELEASE;
	/**
	 * Built once when the class loads, from the version name GlobalApplication reports at that
	 * moment.
	 */
	public static final String APP_VERSION = "v" + GlobalApplication.getVersionName();
	public static final String CACHE_PATH = Mylog.getSDAppPath() + "/apo_crash/";
	public static final String OUR_GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.pelnemex.screenrecord";

	/*
	 * 屏幕相关
	 */
	public static int mScreenDpi = 0;// 屏幕密度
	/**
	 * These start at 0 and are not assigned in this class.
	 */
	public static int mScreenHeight = 0;// 屏幕高
	public static int mScreenWidth = 0;// 屏幕宽

	public static String BUILD_DATA = "";

}
