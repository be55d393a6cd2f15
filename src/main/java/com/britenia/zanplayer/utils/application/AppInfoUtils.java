/*
 * Static helpers for app metadata: a reflective AppOps check, a choice of storage directory, and
 * the package's version code and name, with the AppOps and version lookups logging failures and
 * returning a default.
 */
package com.britenia.zanplayer.utils.application;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Environment;
import android.util.Log;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.lang.reflect.Method;

public class AppInfoUtils {

	public static boolean isAvailable(Context context) {
		return true;
	}

	private static boolean checkAppOp(Context context, int op) {
		try {
			AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
			// checkOp(int op, int uid, String package) is found by reflection; any lookup, invoke
			// or cast failure is logged and gives false.
			Method method = appOpsManager.getClass().getMethod("checkOp", new Class[]{int.class, int.class, String.class});
			// Binder.getCallingUid is this process's own uid unless it is called while handling a
			// binder transaction.
			int result = (Integer)method.invoke(appOpsManager, new Object[]{op,  Binder.getCallingUid(), context.getApplicationContext().getPackageName()});
			return result == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		return false;
	}

	/**
	 * 获取存储目录
	 */
	public static String getStorageDir() {
		String dir = null;
		// 存在且可写
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
				Environment.getExternalStorageDirectory().canWrite()) {
			dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Zanplayer/";
		} else {
			dir = ZanplayerApplication.getApplicationInstance().getFilesDir().getAbsolutePath() + "/";
		}
		return dir;
	}

	public static int getVersionCode(Context context) {
		// -1 signals that the package lookup failed.
		int versionCode = -1;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(Log.getStackTraceString(e));
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		// An empty string signals a failed lookup.
		String versionName = "";
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(Log.getStackTraceString(e));
		}
		return versionName;
	}

}
