/*
 * Gathers static helpers for the player app: pixel and density conversions, duration, view-count
 * and relative-date text in Chinese, package and device queries, network type, and typed wrappers
 * over SharedPreferences. Most preference helpers go through getAppPreferences, which builds a
 * file name once and opens the file through getPrefs; getPrefs ORs PREFS_MODE_FLAGS into the mode.
 * The download-config pair opens its own file instead. All callers share the static state: the
 * cached version code and name, the cached preferences name, and the last click time used to
 * debounce taps. The generic typed preference helpers discard exceptions, so a failed read returns
 * the caller's default.
 */
package com.britenia.zanplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.evlario.android.R;
import com.britenia.zanplayer.base.ZanplayerApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * 常用工具类
 */
public class AppUtils {
	/**
	 * Uses external storage when it is mounted and the app cache directory otherwise, so an
	 * aAppName of "player" gives <external root>/player or <cacheDir>/player. The directory is not
	 * created here.
	 */
	public static String getStoragePath(String aAppName) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory() + File.separator + aAppName : ZanplayerApplication.getApplicationInstance().getCacheDir().getAbsolutePath()+File.separator+aAppName;
	}

	// 优先高品质下载且高品质地址可用时返回高品质地址
	public static String getDownloadUrl(String playUrl, String highQualityUrl) {
		// The preference defaults to false, so playUrl is returned unless the user opted in. A
		// null or empty highQualityUrl also falls back to playUrl.
		if (isPreferHighQualityDownload() && !TextUtils.isEmpty(highQualityUrl)) {
			return highQualityUrl;
		}
		return playUrl;
	}

	/**
	 * Gives the same result as indexOf alone, which is -1 when dstString is absent. A null
	 * argument throws.
	 */
	public static int indexOfString(String sources, String dstString) {
		if (sources.contains(dstString)) {
			return sources.indexOf(dstString);
		}
		return -1;
	}

	/**
	 * Gives the index just past a match, so index 3 with "abc" gives 6. A negative index, such as
	 * -1 from indexOfString, or an empty str gives -1.
	 */
	public static int endIndexOf(int index, String str) {
		if (index < 0 || TextUtils.isEmpty(str)) {
			return -1;
		}
		return index + str.length();
	}

	/**
	 * Reads the status_bar_height dimension id by reflection and resolves it to pixels. On any
	 * failure it returns the raw value 38, which is not scaled by density.
	 */
	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 38;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object object = c.newInstance();
			Field fiField = c.getField("status_bar_height");
			int cid = Integer.parseInt(fiField.get(object).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(cid);
		} catch (Exception e) {
		}
		return statusBarHeight;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * DP转换成像素
	 * 
	 * @param dipValue
	 * @return
	 */
	public static int dpToPx(float density, float dipValue) {
		// Adding 0.5 before truncating rounds non-negative results to the nearest pixel, so
		// density 2.75 and 10dp give 27.5 + 0.5, truncated to 28.
		return (int) (dipValue * density + 0.5f);
	}

	public static int dpToPxFromContext(Context aContext, float dipValue) {
		return (int) (dipValue * getDensity(aContext) + 0.5f);
	}

	/**
	 * 转换像素成DP
	 * 
	 * @param pxValue
	 * @return
	 */
	public static int pxToDp(float density, float pxValue) {
		// Applies the same rounding in reverse, so 28px at density 2.75 gives 10.18 + 0.5,
		// truncated to 10.
		return (int) (pxValue / density + 0.5f);
	}

	public static int pxToDpFromContext(Context aContext, float pxValue) {
		return (int) (pxValue / getDensity(aContext) + 0.5f);
	}

	/**
	 * 
	 * @description 获取屏幕宽度
	 * @param context
	 * @return
	 * @see
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 判断字符串是否为Http URL
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isHttpUrl(String str) {
		if (str != null
				&& (str.startsWith("http://") || str.startsWith("https://"))) {
			return true;
		}
		return false;
	}

	public static SharedPreferences getPrefs(String filename, int mode) {
		// PREFS_MODE_FLAGS is ORed into each caller's mode, so every file opened here also carries
		// MODE_MULTI_PROCESS.
		return ZanplayerApplication.getApplicationInstance().getSharedPreferences(filename, PREFS_MODE_FLAGS | mode);
	}

	private static Formatter newFormatter(StringBuffer stringBuffer) {
		return new Formatter(stringBuffer, Locale.getDefault());
	}

	/**
	 * Splits a duration in seconds into hours, minutes and seconds, so 3725 gives 1:02:05 and 125
	 * gives 02:05. Hours appear only when non-zero and are not zero-padded.
	 */
	public static String formatDuration(long duration) {
		StringBuffer stringBuffer = new StringBuffer();
		long time = duration;
		long second = time % 60;
		time /= 60;
		long minute = time % 60;
		time /= 60;
		long hour = time;

		if (hour > 0) {
			return newFormatter(stringBuffer).format(
					"%d:%02d:%02d", hour, minute, second)
					.toString();
		} else {
			return newFormatter(stringBuffer).format("%02d:%02d", minute, second).toString();
		}
	}

	/**
	 * Zero returns null rather than text, so callers must handle a missing label.
	 */
	public static String formatViewCount(long view) {
		if (view == 0)
			return null;

		StringBuffer sb = new StringBuffer();

		// countInt counts whole 万 (ten thousands), truncated, so 123456 gives 12 and is shown as
		// 12万.
		long countInt = view / 10000;
		if (countInt > 0) {
			// From one 亿 upward, one decimal is shown. The digit after the point is the thousands
			// digit of countInt, and the hundreds digit rounds it half up, carrying into the whole
			// part. For example, 1,256,000,000 gives countInt 125600, ziyi 12, qian 5 and wan 6,
			// so 12.6亿. 1,996,000,000 carries to 20.0亿.
			long ziyi = countInt / 10000;
			if (ziyi > 0) {

				long wan = countInt % 1000 / 100;
				long qian = countInt / 1000 % 10;
				qian = countInt % 10000 / 1000;
				if (wan > 4) {
					qian++;
					if (qian > 9) {
						qian = 0;
						ziyi++;
					}
				}
				sb.append(ziyi);
				sb.append(".");
				sb.append(qian);
				sb.append("亿");
			} else {
				// Both branches append countInt itself, because below 1000 countInt % 1000 equals
				// countInt, so 12,345,678 gives 1234万.
				long qian = countInt / 1000;
				String wanStr = String.valueOf(countInt);
				if (qian > 0) {
					sb.append(wanStr);
				} else {
					sb.append(countInt % 1000);
				}
				sb.append("万");
			}
		} else {
			// Below ten thousand the count is printed in full either way, so 5321 gives 5321.
			long count = (int) view % 10000;
			long qianCount = count / 1000;
			String count_str = String.valueOf(count);
			if (qianCount > 0) {
				sb.append(count_str);
			} else {
				sb.append(count % 1000);
			}
		}
		return sb.toString();
	}

	/**
	 * secondes is epoch seconds. Within the same calendar year, the gap picks the label: under a
	 * minute 刚刚, under an hour minutes, under a day hours. A gap of 12 hours or more that lands on
	 * an earlier calendar day reads 昨天. For example, at 10:00 a post from 21:00 the previous day
	 * is 13 hours back, so 昨天, while one from 23:00 is 11 hours back, so 11小时前.
	 */
	public static String formatTimeAgo(long secondes) {
		long present = System.currentTimeMillis() / 1000;
		Calendar presentCal = Calendar.getInstance();
		presentCal.setTimeInMillis(present * 1000);
		Date date = new Date(secondes * 1000);
		Calendar postCal = Calendar.getInstance();
		postCal.setTimeInMillis(secondes * 1000);
		// spaceDay is used only after spaceYear confirms the same or a later year, because
		// day-of-year numbers restart each January.
		int spaceDay = presentCal.get(Calendar.DAY_OF_YEAR) - postCal.get(Calendar.DAY_OF_YEAR);
		int spaceYear = presentCal.get(Calendar.YEAR) - postCal.get(Calendar.YEAR);//年份差值
		long space = present - secondes;
		if (spaceYear <= 0) {
			if (space < 60) {
				return "刚刚";
			} else if (space < 3600) {
				return space / 60 + "分钟前";
			} else if (space < 24 * 3600) {
				if (space >= 12 * 3600 && spaceDay > 0) {
					return "昨天";
				} else {
					return space / 3600 + "小时前";
				}
			} else if (spaceDay == 1) {
				return "昨天";
			} else if (spaceDay == 2) {
				return "前天";
			} else if (spaceDay >= 3 && spaceDay < 8) {
				return spaceDay + "天前";
			} else {
				return new SimpleDateFormat("M月d日").format(date);
			}
		}else{
			// Any earlier calendar year gets the full year-month-day form, even a post from one
			// day back across New Year.
			return new SimpleDateFormat("yyyy年M月d日").format(date);
		}
	}

	/**
	 * Labels purely by calendar day and ignores the time of day: 今天, 昨天, 前天, else month-day, and
	 * another year gives the full date. The 昨天 and 前天 labels carry a trailing space. A later date
	 * in the same year gives a negative difference and so the month-day form.
	 */
	public static String formatDateLabel(long secondes) {
		Calendar presentCal = Calendar.getInstance();
		presentCal.setTime(new Date());
		Date date = new Date(secondes * 1000);
		Calendar postCal = Calendar.getInstance();
		postCal.setTime(date);
		if (presentCal.get(Calendar.YEAR) != postCal.get(Calendar.YEAR)) {
			return new SimpleDateFormat("yyyy年M月d日").format(date);
		}
		int spaceDay = presentCal.get(Calendar.DAY_OF_YEAR) - postCal.get(Calendar.DAY_OF_YEAR);
		if (spaceDay == 0) {
			return "今天";
		} else if (spaceDay == 1) {
			return "昨天 ";
		} else if (spaceDay == 2) {
			return "前天 ";
		} else {
			return new SimpleDateFormat("M月d日").format(date);
		}

	}

	public static String getCurrentTimeText() {
		return formatDate(new Date(), "MM-dd HH:mm:ss.SSS");
	}

	/**
	 * 格式化日期时间
	 * 
	 * @param aDate
	 * @return
	 */
	public static String formatDateTime(Date aDate) {
		return formatDate(aDate, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 格式化日期
	 * 
	 * @param aDate
	 * @return
	 */
	public static String formatDate(Date aDate, String aFormatRule) {
		// A null date gives an empty string. Each call creates a new SimpleDateFormat with the
		// default locale.
		return (aDate == null) ? "" : new SimpleDateFormat(aFormatRule)
				.format(aDate);
	}

	public static long getNowMillis() {
		return new Date().getTime();
	}

	public static void installApk(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return;
		}
		if (ZanplayerApplication.getApplicationInstance() != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
				ZanplayerApplication.getApplicationInstance().startActivity(intent);
			} catch (Throwable e) {
			}
		}
	}

	public static void enableHardwareAcceleration(Activity activity) {
		// Skipped for a null or finishing activity.
		if (activity != null && !activity.isFinishing()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}

	/**
	 * Each write in these helpers uses commit, which writes synchronously on the calling thread,
	 * and any exception is discarded.
	 */
	public static void removePref(String key) {
		try {
			if (!TextUtils.isEmpty(key)) {
				getAppPreferences().edit().remove(key).commit();
			}
		} catch (Exception e) {
		}
	}

	public static void putStringPref(String key, String value) {
		try {
			getAppPreferences().edit().putString(key, value).commit();
		} catch (Exception e) {
		}
	}

	/**
	 * The getters return the caller's default both when the key is absent and when reading throws.
	 */
	public static String getStringPref(String key, String infoDefault) {
		try {
			return getAppPreferences().getString(key, infoDefault);
		} catch (Exception e) {
		}
		return infoDefault;
	}

	public static void putIntPref(String key, int value) {
		try {
			getAppPreferences().edit().putInt(key, value).commit();
		} catch (Exception e) {
		}
	}

	public static int getIntPref(String key, int infoDefault) {
		try {
			return getAppPreferences().getInt(key, infoDefault);
		} catch (Exception e) {
		}
		return infoDefault;
	}

	public static void putBooleanPref(String key, boolean flag) {
		try {
			getAppPreferences().edit().putBoolean(key, flag).commit();
		} catch (Exception e) {
		}
	}

	public static boolean getBooleanPref(String key, boolean infoDefault) {
		try {
			return getAppPreferences().getBoolean(key, infoDefault);
		} catch (Exception e) {
		}
		return infoDefault;
	}

	/**
	 * Key for the auto-rotate setting, which reads as enabled when never stored.
	 */
	private final static String AUTO_ROTATE_KEY = "is_launch_auto_roate_screen";

	public static boolean isAutoRotateEnabled() {
		return AppUtils.getBooleanPref(AUTO_ROTATE_KEY, true);
	}

	public static void setAutoRotateEnabled(boolean isOpen) {
		AppUtils.putBooleanPref(AUTO_ROTATE_KEY, isOpen);
	}

	/**
	 * The stored orientation reads as 0 when unset.
	 */
	private final static String FULL_SCREEN_ORIENTATION_KEY = "full_screen_lock_orientation";

	public static int getFullScreenLockOrientation() {
		return AppUtils.getIntPref(FULL_SCREEN_ORIENTATION_KEY, 0);
	}

	public static void setFullScreenLockOrientation(int screenOrientation) {
		AppUtils.putIntPref(FULL_SCREEN_ORIENTATION_KEY, screenOrientation);
	}

	public final static int STATE_OFF = 0;
	public final static int STATE_ON = 1;

	/**
	 * Key inside the separate package-name-plus-"_DownCfg" file used by the download-config pair
	 * below.
	 */
	public final static String DOWNLOAD_CONFIG_KEY = "DOWBLOAD_CONFIG";

	/**
	 * Opens its own preference file named from the package name plus "_DownCfg" rather than
	 * getAppPreferences. Unlike the generic helpers, it lets exceptions propagate.
	 */
	public static void setDownloadConfig(Context context, String saveString) {
		getPrefs(
				context.getPackageName() + "_" + "DownCfg",
				Context.MODE_PRIVATE).edit()
				.putString(DOWNLOAD_CONFIG_KEY, saveString).commit();
	}

	/**
	 * Returns null when nothing has been saved.
	 */
	public static String getDownloadConfig(Context context) {
		return getPrefs(
				context.getPackageName() + "_" + "DownCfg",
				Context.MODE_PRIVATE).getString(DOWNLOAD_CONFIG_KEY, null);
	}

	private final static String PUSH_BACKGROUND_TRANSPARENT_KEY = "push_background_transparent";

	/**
	 * Unlike the generic helpers, this setter and the two similar setters below do not catch
	 * exceptions.
	 */
	public static void setPushBackgroundTransparent(Context context,
			boolean backgroundTransparent) {
		getAppPreferences().edit()
				.putBoolean(PUSH_BACKGROUND_TRANSPARENT_KEY,
						backgroundTransparent).commit();
	}

	/**
	 * Returns true both when the key is unset and when reading fails.
	 */
	public static boolean isPushBackgroundTransparent(Context context) {
		try {
			return getAppPreferences().getBoolean(
					PUSH_BACKGROUND_TRANSPARENT_KEY, true);
		} catch (Exception e) {
		}
		return true;
	}

	private final static String DOWNLOAD_PUSH_OPEN_KEY = "download_push_open";

	public static void setDownloadPushOpen(Context context, boolean isOpen) {
		getAppPreferences().edit().putBoolean(DOWNLOAD_PUSH_OPEN_KEY, isOpen)
				.commit();
	}

	public static boolean isDownloadPushOpen(Context context) {
		try {
			return getAppPreferences()
					.getBoolean(DOWNLOAD_PUSH_OPEN_KEY, true);
		} catch (Exception e) {
		}
		return true;
	}

	public final static String PROXY_CONFIG_KEY = "DOWNPROXY_CONFIG";

	public static void setProxyConfig(Context context, String saveString) {
		getAppPreferences().edit().putString(PROXY_CONFIG_KEY, saveString)
				.commit();
	}

	/**
	 * Returns null when unset, and exceptions are not caught here.
	 */
	public static String getProxyConfig(Context context) {
		return getAppPreferences().getString(PROXY_CONFIG_KEY, null);
	}

	static public String getAndroidId() {
		return Settings.System.getString(ZanplayerApplication.getApplicationInstance()
				.getContentResolver(), "android_id");
	}

	/**
	 * Returns an empty string when getConnectionInfo returns null.
	 */
	static public String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		if (info != null) {
			return info.getMacAddress();
		}
		return "";
	}

	static public String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Sums the hashCode of every signing certificate, wrapping on int overflow. Returns 0 when the
	 * lookup throws or no signatures are present.
	 */
	static public int getSignatureHash(Context context) {

		int signatureHash = 0;

		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_SIGNATURES);

			final Signature[] arrayOfSignature = info.signatures;
			if (arrayOfSignature != null) {
				int j = arrayOfSignature.length;
				for (int i = 0; i < j; i++) {
					Signature localSignature = arrayOfSignature[i];
					signatureHash += localSignature.hashCode();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return signatureHash;
	}

	/**
	 * Has three outcomes: the installed versionCode, 0 when the package is not installed, and -1
	 * for any other exception.
	 */
	public static int getInstalledVersionCode(Context aContext,
			String aPackageName) {
		int versionCode = -1;
		try {
			PackageInfo packageInfo = aContext.getPackageManager()
					.getPackageInfo(aPackageName,
							PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * Returns 0 once startActivity returns, and -1 if any exception is thrown on the way.
	 */
	public static int launchApp(Context aContext, String aPackageName) {
		int rtn = -1;
		try {
			PackageManager packageManager = aContext.getPackageManager();
			Intent intent = packageManager
					.getLaunchIntentForPackage(aPackageName);
			aContext.startActivity(intent);
			rtn = 0;
		} catch (Exception e) {
		}

		return rtn;
	}

	private static final int CHANNEL_ID = 106;
	/**
	 * versionCode and versionName are filled lazily by their getters, where 0 or an empty name
	 * means not yet loaded.
	 */
	private static int versionCode = 0;
	private static String versionName = null;
	private static String channel;

	public int getChannelId() {
		return CHANNEL_ID;
	}

	/**
	 * Synchronized, so the lazy load runs under the class lock. A failed lookup leaves 0 and is
	 * retried on the next call.
	 */
	public static synchronized int getVersionCode() {
		if (versionCode == 0) {
			try {
				Context aContext = ZanplayerApplication
						.getApplicationInstance();
				versionCode = aContext.getPackageManager().getPackageInfo(
						aContext.getPackageName(), 0).versionCode;
			} catch (Exception e) {
			}
		}
		return versionCode;
	}

	/**
	 * Accepts anything Double.parseDouble accepts, including surrounding whitespace, exponents
	 * such as "1e3", "NaN" and "Infinity". Null or unparsable input gives false.
	 */
	public static boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Caches the same way as getVersionCode and retries while the cached name is null or empty.
	 */
	public static synchronized String getVersionName() {
		if (TextUtils.isEmpty(versionName)) {
			try {
				Context aContext = ZanplayerApplication
						.getApplicationInstance();
				versionName = aContext.getPackageManager().getPackageInfo(
						aContext.getPackageName(), 0).versionName;
			} catch (Exception e) {
			}
		}
		return versionName;
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	// 每次点击间隔,防止点击过快
	private static final int MIN_CLICK_DELAY_TIME = 500;
	/**
	 * Shared by all callers, so a tap on one button can make a tap on another count as fast.
	 */
	private static long lastClickTime = 0;

	// 判断按钮快速连续点击
	public static boolean isFastDoubleClick() {
		long currentTime = System.currentTimeMillis();
		long timeD = currentTime - lastClickTime;
		// Only gaps strictly between 0 and 500 ms count as fast. The timestamp is not updated on a
		// fast click, so the window runs from the last accepted click: taps at 0, 300 and 600 ms
		// give false, true, false.
		if (0 < timeD && timeD < MIN_CLICK_DELAY_TIME) {
			return true;
		}
		lastClickTime = currentTime;
		return false;
	}

	private final static String PREFER_HIGH_QUALITY_KEY = "prefer_high_quality_download";

	/**
	 * Off by default, so getDownloadUrl returns the normal play URL until this is set.
	 */
	public static boolean isPreferHighQualityDownload() {
		return getBooleanPref(PREFER_HIGH_QUALITY_KEY, false);
	}

	public static void setPreferHighQualityDownload(boolean preferHighQuality) {
		putBooleanPref(PREFER_HIGH_QUALITY_KEY, preferHighQuality);
	}

	/**
	 * Built once from the package name plus the preferences string resource, then reused.
	 */
	private static String preferencesName;

	/**
	 * Every generic typed helper and the named settings above read and write the file named here.
	 */
	public static SharedPreferences getAppPreferences() {
		if (preferencesName == null) {
			Context zm = ZanplayerApplication.getApplicationInstance();
			preferencesName = zm.getPackageName()
					+ zm.getResources().getString(R.string.preferences);
		}
		return getPrefs(preferencesName, Context.MODE_PRIVATE);
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 加载主题变量
	 * 
	 * @param attrs
	 * @param defaultValue
	 * @return
	 */
	public static int getThemeDimension(int[] attrs, int defaultValue) {
		return getThemeDimensionAt(attrs, 0, defaultValue);
	}

	/**
	 * Returns defaultValue when attrs or the theme context is null, or when the attribute at index
	 * has no dimension. The TypedArray is recycled after its single read.
	 */
	public static int getThemeDimensionAt(int[] attrs, int index,
			int defaultValue) {
		if (attrs == null || ThemeInflater.getThemeContext() == null)
			return defaultValue;
		int value = defaultValue;
		TypedArray ta = ThemeInflater.getThemeContext().obtainStyledAttributes(attrs);
		if (ta != null) {
			value = ta.getDimensionPixelSize(index, defaultValue);
			ta.recycle();
		}
		return value;
	}
	
	/**
	 * Requires an http or https prefix and a string that URI.create accepts. URI.create throws
	 * IllegalArgumentException on bad syntax such as an unescaped space, which is caught and gives
	 * false.
	 */
	public static boolean isValidUrl(String url) {
		try {
			if (isHttpUrl(url)) {
				URI.create(url);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Maps the active network: Wi-Fi gives NET_TYPE_WIFI, any other non-mobile type gives
	 * NET_TYPE_OTHER, and no active network gives NET_TYPE_NONE.
	 */
	public static int getNetworkType(Context context) {
		int netType = NET_TYPE_NONE;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				int type = info.getType();
				switch (type) {
				case ConnectivityManager.TYPE_MOBILE:
					// A mobile network whose extra info is null or equals "cmnet", ignoring case,
					// maps to NET_TYPE_CMNET. Any other extra info gives NET_TYPE_MOBILE.
					netType = info.getExtraInfo() == null || "cmnet".equals(info.getExtraInfo().toLowerCase()) ? NET_TYPE_CMNET : NET_TYPE_MOBILE;
					break;
				case ConnectivityManager.TYPE_WIFI:
					netType = NET_TYPE_WIFI;
					break;
				default:
					netType = NET_TYPE_OTHER;
					break;
				}
			}
		}
		return netType;
	}
	
	public static final int NET_TYPE_NONE = 0;
	public static final int NET_TYPE_WIFI = 1;
	public static final int NET_TYPE_CMNET = 2;
	public static final int NET_TYPE_MOBILE = 3;
	public static final int NET_TYPE_OTHER = 4;
	
	/**
	 * Only a missing package is caught, giving 0. Other exceptions propagate.
	 */
	public static int getPackageVersionCode(Context ctx, String name){
		try{
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pa = pm.getPackageInfo(name, 0);
			return pa.versionCode;
		}catch(PackageManager.NameNotFoundException e){
			return 0;
		}
	}
	
	/**
	 * Returns "0" when looking up the app's own package throws NameNotFoundException.
	 */
	public static String getVersionNameOrDefault(Context ctx){
		try{
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pa = pm.getPackageInfo(ctx.getPackageName(), 0);
			return pa.versionName;
		}catch(PackageManager.NameNotFoundException e){
			return "0";
		}
	}
	
	public static String normalizeVersionName(String versionName){
		String result;
		if(TextUtils.isEmpty(versionName)){
			result = "4.0.0";
		}else {
			String delim = "\\.";
			String[] splits = versionName.split(delim);
			result = splits.length == 4 ? versionName.substring(0, versionName.lastIndexOf('.')) : versionName;
		}
		return result;
	}
	
	private static final int PREFS_MODE_FLAGS;
	static{
		PREFS_MODE_FLAGS = Context.MODE_MULTI_PROCESS;
	}
	
}
