/*
 * Static helpers for the player: version parsing with process-wide caching, SharedPreferences
 * access for ad, download, proxy and player configuration, cookie lookup, a map-to-JSON writer and
 * small string and date helpers. Every preference read and write goes through
 * getSharedPreferences, which adds the multi-process flag, and each config getter returns null
 * until its matching setter has stored a value.
 */
package com.tencent.qqlive.mediaplayer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Utils {
    private static final String TAG = "Utils";
	public static final String AD_CONFIG ="AD_CONFIG";
    public static final String DOWBLOAD_CONFIG ="DOWBLOAD_CONFIG";
    public static final String PREF_DOWNPROXY_CONFIG ="DOWNPROXY_CONFIG";
    public static final String PLAYER_CONFIG ="PLAYER_CONFIG";

    private static String appVersion  = "";
    private static int buildNum = -1;
	/**
	 * A regex for a literal dot, since String.split takes a pattern.
	 */
	private static String DOT = "\\.";
	private final static String PREFERENCE = "_preferences";
	private static String sharedPreferencesName;
	public static String FILE_NAME(){
		return Thread.currentThread().getStackTrace()[2].getFileName();
	}
	public static int LINE_NO(){
		return Thread.currentThread().getStackTrace()[2].getLineNumber();
	}
	@SuppressLint("SimpleDateFormat")
	public static String dataFormat(Date date , String format)
	{
		// A null date gives an empty string instead of a formatted one.
		if(date == null)
		{
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	
	public static String getAdConfig(Context context){
	    SharedPreferences sharedPreferences = Utils.getSharedPreferences( context, context.getPackageName() + "_AdCfg", Context.MODE_PRIVATE);
	    return sharedPreferences.getString(AD_CONFIG, null);
	}

	public static SharedPreferences getAppSharedPreferences(Context context){
		// The name comes from the first context's package name and is reused for every later call.
		if(sharedPreferencesName==null){
		    sharedPreferencesName = context.getPackageName()+PREFERENCE;
		}
        return Utils.getSharedPreferences(context, sharedPreferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * Cached after the first call, so later arguments are ignored. A four-part name drops its last
	 * part, e.g. "5.2.1.1234" becomes "5.2.1"; other non-empty names are kept whole, and a null or
	 * empty name becomes "2.0.0".
	 */
	public static String getAppVersion(String versionName) {
		if(!TextUtils.isEmpty(appVersion )){
			return appVersion ;
		}
	    if(!TextUtils.isEmpty(versionName )){
	    	String[] versions = versionName == null ? null : versionName.split(DOT);
	        if (versions != null && versions.length == 4) {
	        	versionName = versionName.substring(0, versionName.lastIndexOf("."));
	        }
	    }else{
        	versionName = "2.0.0";
	    }
		appVersion  =  versionName;
        return appVersion ;
      }

	
	/**
	 * The -1 sentinel means not yet computed, so the first result is cached. The fourth part of a
	 * four-part name is the build number, e.g. "5.2.1.1234" gives 1234; any other shape or a
	 * non-numeric part gives 0.
	 */
	public static int getBuildNumber(String versionName) {
    	if(-1 != buildNum){
    		return buildNum;
    	}
	    if(!TextUtils.isEmpty(versionName )){
	    	String[] versions = versionName == null ? null : versionName.split(DOT);
	        if (versions != null && versions.length == 4) {
	            try {
	            	buildNum = Integer.parseInt(versions[3]);
	            } catch (Exception e) {
	            	buildNum = 0;
	            }
	        }else{
	        	buildNum = 0;
	        }
	    }else{
	    	buildNum = 0;
	    }
		return buildNum;
    }
    
    public static String getDownloadConfig(Context context){
        SharedPreferences sharedPreferences = Utils.getSharedPreferences( context, context.getPackageName() + "_DownCfg", Context.MODE_PRIVATE);
        return sharedPreferences.getString(DOWBLOAD_CONFIG, null);
    }
	
    public static String getDownProxyConfig(Context context){
        SharedPreferences sharedPreferences = Utils.getAppSharedPreferences(context);
        return sharedPreferences.getString(PREF_DOWNPROXY_CONFIG, null);
    }
    
	public static String getLongTimeStr(){
		return dataFormat(new Date(), "MM-dd HH:mm:ss.SSS");
	}
	public static String getPlayerConfig(Context context){
	    SharedPreferences sharedPreferences = Utils.getSharedPreferences( context, context.getPackageName() + "_PlayerCfg", Context.MODE_PRIVATE);
	    return sharedPreferences.getString(Utils.PLAYER_CONFIG, null);
	
	}
	/**
	 * Added to every mode passed to getSharedPreferences, so each lookup checks the file for
	 * changes made by other processes.
	 */
	@SuppressWarnings("deprecation")
	private final static int  MODE_SPEC = android.content.Context.MODE_MULTI_PROCESS;		 

	
	public static SharedPreferences getSharedPreferences(Context context,
			String name, int mode) {
		return context.getSharedPreferences(name, mode | MODE_SPEC);
	}
	
	/**
	 * Returns def for null, empty or non-numeric input, e.g. optInt("12", 0) is 12, while
	 * optInt("x", 0) logs the exception and returns 0.
	 */
	public static int optInt(final String string, final int def) {
		try {
			if (false == isEmpty(string)) {
				return Integer.parseInt(string);
			}
		} catch (NumberFormatException e) {
			LogUtil.e(TAG, e);
		}
		return def;
	}
	public static String getValFromCookie(String cookies, String key){
		if (TextUtils.isEmpty(cookies)){
			return null;
		}
		// All spaces are removed first, so "a=1; b=2" becomes "a=1;b=2", and key "B" then returns
		// "2" because names compare ignoring case. Items without exactly one '=' are skipped, so a
		// value containing '=' is never returned.
		cookies = cookies.replace(" ", "");
		if (TextUtils.isEmpty(cookies)) {
			return null;
		}
		String [] items = cookies.split(";");
		for (int i = 0 ; i < items.length; i++) {
			String[] pairs = items[i].split("=");
			if ((2 == pairs.length) && pairs[0].equalsIgnoreCase(key)) {
				return pairs[1];
			}
		}
		return null;
	}
	
	public static boolean isEmpty(final String str) {
		return (str == null) || (str.length() <= 0);
	}
	
	public static boolean isExtStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
				Environment.getExternalStorageDirectory().canWrite();
	}

	/**
	 * Writes a flat JSON object with every value quoted, e.g. {"k":"v"}; keys and values go in as
	 * their string form, and an empty map gives "{}".
	 */
	public static String mapToJson(Map<String, String> map) {
        if (map == null) {
            return null;
        }
		StringBuilder json = new StringBuilder();
		json.append("{");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Right after the opening brace the length is 1, so a comma goes only before the
			// second and later entries.
			if (json.length() > 1) {
				json.append(",");
			}
			json.append("\"");
			json.append(entry.getKey());
			json.append("\"");
			json.append(":");
			json.append("\"");
			json.append(entry.getValue());
			json.append("\"");
		}
		json.append("}");
		return json.toString();
	}

	public static void setAdConfig(Context context, String adConfig) {
	    SharedPreferences sharedPreferences = Utils.getSharedPreferences( context, context.getPackageName() + "_AdCfg", Context.MODE_PRIVATE);
	    // commit() writes to disk before returning.
	    sharedPreferences.edit().putString(AD_CONFIG, adConfig).commit();
	}

	public static void setDownloadConfig(Context context, String downloadCfg){
        SharedPreferences sharedPreferences = Utils.getSharedPreferences( context, context.getPackageName() + "_DownCfg", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(DOWBLOAD_CONFIG, downloadCfg).commit();
	}
	
	public static void setDownProxyConfig(Context context, String adConfig){
        SharedPreferences sharedPreferences = Utils.getAppSharedPreferences(context);
        sharedPreferences.edit().putString(PREF_DOWNPROXY_CONFIG, adConfig).commit();
	}
	
	public static void setPlayerConfig(Context context,String playerCfg){
	    SharedPreferences sharedPreferences = Utils.getSharedPreferences( context, context.getPackageName() + "_PlayerCfg", Context.MODE_PRIVATE);
	    sharedPreferences.edit().putString(PLAYER_CONFIG, playerCfg).commit();
	}

}
