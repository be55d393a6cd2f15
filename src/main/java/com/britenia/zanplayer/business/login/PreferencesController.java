/*
 * Wraps the app's default SharedPreferences behind typed getters and setters keyed by the string
 * constants below, covering cache size, login tokens, download switches, scan filters, version
 * strings, first-launch state and search history. One shared Editor is created per instance, and
 * each setter writes through it and then calls commit, so the value is stored synchronously before
 * the setter returns. List-valued settings are flattened into one string by join and read back by
 * split, and intersect and containsMask compare such lists. Change listeners go straight to the
 * preferences, or through addListener, which also records each listener once in a weak-reference
 * list.
 */
package com.britenia.zanplayer.business.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.britenia.zanplayer.business.login.model.LoginHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class PreferencesController {
    public static final String TOTAL_CACHE_SIZE = "total_cache_size";           // 缓存总大小, Long
    public static final String USER_LOGIN_STATUS = "user_login_status";         // 用户登录状态 int
    public static final String USER_NAME = "user_name";                         // 用户名
    public static final String USER_NICKNAME = "user_nickname";                         // 用户昵称
    public static final String USER_UIN = "user_uin";                           // 用户uin
    public static final String USER_LOGIN_BDUSS = "user_login_bduss";           // 百度帐号
    public static final String USER_LOGIN_PTOKEN = "user_login_ptoken";         // 百度帐号
    public static final String USER_PWD = "user_pwd";                           // 用户密码
    public static final String USER_LOGIN_STOKEN = "user_login_stoken";         // 百度帐号
    public static final String AUTO_DOWNLOAD_PLAY = "auto_download_play";       // 播放自动下载歌曲 bool
    public static final String AUTO_DOWNLOAD_IMAGE = "auto_download_image";     // 播放自动下载图片 bool
    public static final String AUTO_DOWNLOAD_LYRIC = "auto_download_lyric";     // 播放自动下载歌词   bool
    public static final String DOWNLOAD_DIRECTORY = "download_directory";        // 下载位置  string
    public static final String MUSIC_SIZE_FILTER = "music_size_filter";          // 扫描文件大小过滤
    /**
     * Returned by getMusicSizeFilter when no size has been stored yet.
     */
    public static final long DEFAULT_MUSIC_SIZE_FILTER = 500;                  // 扫描文件大小过滤
    public static final String MUSIC_DIRECTORY_FILTER = "music_directory_filter"; // 扫描文件位置过滤
    public static final String MUSIC_AUTOCLOSE_FILTER = "music_autoclose_filter"; // 定时退出音乐的时间
    public static final String ZAN_MP3_VERSION = "zan_mp3_version";                // 当前版本
    public static final String LATEST_VERSION = "latest_version";                  // 最新版本
    public static final String FIRST_LAUNCH = "first_launch";                      // 是否首次启动
    /**
     * Same value getLoginStatus falls back to when no status is stored.
     */
    public static final int LOGIN_STATUS_DEFAULT = 0;

    /**
     * isFirstLaunch uses this as the fallback, so a fresh install reads as a first launch until
     * markFirstLaunchDone stores 0.
     */
    public static final int FIRST_LAUNCH_FLAG = 1;
    public static final String RECENTLY_ADDED_DAYS = "recently_added_days"; // 最近新增音乐定义范围
    public static final int DEFAULT_RECENT_DAYS = 14;

    public static final String SEARCH_HISTORY = "search_history";
    /**
     * Both separators reach String.split as regular expressions; neither contains a regex
     * metacharacter, so each matches literally.
     */
    public static final String HISTORY_SEPARATOR = ";\n";
    public static final String LIST_SEPARATOR = ";";

    /**
     * Holds listeners weakly, so being recorded here does not keep a listener object alive; a
     * collected listener leaves an entry whose get() returns null.
     */
    private ArrayList<WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>> listeners;

    private SharedPreferences preferences = null;
    /**
     * Created once in the constructor and reused by every setter; puts on it are only saved when
     * commit is called.
     */
    private SharedPreferences.Editor editor = null;

    public static final boolean ENABLED = true;

    /**
     * Appends the separator after every non-empty item, including the last, and skips null or
     * empty items. For example ["a", "", "b"] with ";" gives "a;b;". A null or empty list gives
     * "".
     */
    public static String join(ArrayList<String> lst, String spliter) {
        if (lst == null || lst.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String item : lst) {
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            sb.append(item);
            sb.append(spliter);
        }
        return sb.toString();
    }

    /**
     * Returns null, not an empty list, for an empty input or separator, so callers must check for
     * null. The trailing separator that join leaves is dropped by String.split, so "a;b;" gives
     * ["a", "b"].
     */
    public static ArrayList<String> split(String name, String spliter) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(spliter)) {
            return null;
        }

        String[] splited = name.split(spliter);
        // Happens when the input is only separators, such as ";", since String.split then removes
        // every trailing empty piece.
        if (splited.length == 0) {
            return null;
        }

        ArrayList<String> ret = new ArrayList<String>();
        for (int index = 0; index < splited.length; ++index) {
            String item = splited[index];
            // Drops empty pieces left between adjacent separators, so "a;;b" still gives ["a",
            // "b"].
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            ret.add(item);
        }
        return ret;
    }

    /**
     * Keeps the items of lst2, in lst2's order, that lst1 also holds, skipping empty ones;
     * duplicates in lst2 are kept. Example: lst1 ["/a", "/b"] and lst2 ["/b", "/c", "/b"] give
     * ["/b", "/b"]. Returns null when either list is null or empty.
     */
    public static ArrayList<String> intersect(ArrayList<String> lst1, ArrayList<String> lst2) {
        if (lst1 == null || lst1.size() == 0 || lst2 == null || lst2.size() == 0) {
            return null;
        }

        ArrayList<String> ret = new ArrayList<String>();
        for (String item : lst2) {
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            if (lst1.contains(item)) {
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Builds an array parallel to dst, true where src holds that element. dst ["x", "y"] with src
     * ["y"] gives [false, true]; a null src gives all false, and a null or empty dst gives null.
     */
    public static boolean[] containsMask(ArrayList<String> dst, ArrayList<String> src) {
        if (dst == null || dst.size() == 0) {
            return null;
        }

        boolean[] ret = null;
        int size = dst.size();
        ret = new boolean[size];
        for (int index = 0; index < size; ++index) {
            String dstItem = dst.get(index);
            if (src != null && src.contains(dstItem)) {
                ret[index] = true;
            } else {
                ret[index] = false;
            }
        }
        return ret;
    }

    /**
     * Public, so instances can also be built beside the shared one; each reads the same default
     * preferences but has its own Editor and listener list.
     */
    public PreferencesController(Context context) {
        listeners = new ArrayList<WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>>();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    private static PreferencesController instance = null;
    /**
     * Synchronized so concurrent first calls create just one instance. Only the context passed on
     * the first call is used; later ones are ignored.
     */
    public static synchronized PreferencesController getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesController(context);
        }

        return instance;
    }

    public void setTotalCacheSize(long cacheSize) {
        editor.putLong(TOTAL_CACHE_SIZE, cacheSize);
        editor.commit();
    }

    public long getTotalCacheSize() {
        return preferences.getLong(TOTAL_CACHE_SIZE, 0L);
    }

    public void setBduss(String bduss) {
        editor.putString(USER_LOGIN_BDUSS, bduss);
        editor.commit();
    }

    /**
     * Puts all three tokens before a single commit, so they are written together in one save.
     */
    public void setLoginTokens(String bduss, String pToken, String sToken) {
        editor.putString(USER_LOGIN_BDUSS, bduss);
        editor.putString(USER_LOGIN_PTOKEN, pToken);
        editor.putString(USER_LOGIN_STOKEN, sToken);
        editor.commit();
    }

    public String getBduss() {
        return preferences.getString(USER_LOGIN_BDUSS, "");
    }

    public void setUserName(String userName) {
        editor.putString(USER_NAME, userName);
        editor.commit();
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, "");
    }

    public void setUin(String uin) {
        editor.putString(USER_UIN, uin);
        editor.commit();
    }

    /**
     * Stores name and uid with two separate commits; info must not be null.
     */
    public void setUserInfo(LoginHelper.LoginResponse info) {
        setUserName(info.mUname);
        setUin(info.mUid);
    }

    public String getUin() {
        return preferences.getString(USER_UIN, "");
    }
    /**
     * No typed setter here writes this key; setString with USER_NICKNAME stores it.
     */
    public String getNickname() {
        return preferences.getString(USER_NICKNAME, "");
    }
    public String getPtoken() {
        return preferences.getString(USER_LOGIN_PTOKEN, "");
    }
    public String getPassword() {
        return preferences.getString(USER_PWD, "");
    }
    public String getStoken() {
        return preferences.getString(USER_LOGIN_STOKEN, "");
    }

    public void setLoginStatus(int status) {
        editor.putInt(USER_LOGIN_STATUS, status);
        editor.commit();
    }
    public int getLoginStatus() {
        return preferences.getInt(USER_LOGIN_STATUS, 0);
    }

    public void setAutoDownloadPlay(boolean autoDownloadPlay) {
        editor.putBoolean(AUTO_DOWNLOAD_PLAY, autoDownloadPlay);
        editor.commit();
    }

    /**
     * Defaults to false, while the image and lyric switches below default to true.
     */
    public boolean isAutoDownloadPlay() {
        return preferences.getBoolean(AUTO_DOWNLOAD_PLAY, false);
    }

    public void setAutoDownloadImage(boolean autoDownloadImage) {
        editor.putBoolean(AUTO_DOWNLOAD_IMAGE, autoDownloadImage);
        editor.commit();
    }

    public boolean isAutoDownloadImage() {
        return preferences.getBoolean(AUTO_DOWNLOAD_IMAGE, true);
    }

    public void setAutoDownloadLyric(boolean autoDownloadLyric) {
        editor.putBoolean(AUTO_DOWNLOAD_LYRIC, autoDownloadLyric);
        editor.commit();
    }

    public boolean isAutoDownloadLyric() {
        return preferences.getBoolean(AUTO_DOWNLOAD_LYRIC, true);
    }

    public void setDownloadDirectory(String downloadDirectory) {
        // A null or empty directory is ignored and the previous value stays; there is no typed
        // getter, so it is read with getString(DOWNLOAD_DIRECTORY).
        if (TextUtils.isEmpty(downloadDirectory)) {
            return;
        }
        editor.putString(DOWNLOAD_DIRECTORY, downloadDirectory);
        editor.commit();
    }

    public void setMusicDirectoryFilter(ArrayList<String> directories) {
        // A null or empty list stores "", which getMusicDirectoryFilter then reads back as null.
        String name = join(directories, LIST_SEPARATOR);
        editor.putString(MUSIC_DIRECTORY_FILTER, name);
        editor.commit();
    }

    public ArrayList<String> getMusicDirectoryFilter() {
        String name = preferences.getString(MUSIC_DIRECTORY_FILTER, "");
        return split(name, LIST_SEPARATOR);
    }

    /**
     * Returns the stored filter directories that also appear in the given list, in stored order.
     * Stored "/a;/b;" with directories ["/b", "/c"] gives diffs ["/a", "/b"] and the result
     * ["/b"]; null when either side is empty.
     */
    public ArrayList<String> filterByDirectory(ArrayList<String> directories) {
        String names = preferences.getString(MUSIC_DIRECTORY_FILTER, "");
        ArrayList<String> diffs = split(names, LIST_SEPARATOR);
        return intersect(directories, diffs);
    }

    public void setMusicSizeFilter(long size) {
        editor.putLong(MUSIC_SIZE_FILTER, size);
        editor.commit();
    }

    public long getMusicSizeFilter() {
        return preferences.getLong(MUSIC_SIZE_FILTER, DEFAULT_MUSIC_SIZE_FILTER);
    }

    public void setAppVersion(String version) {
        // Empty versions are ignored, keeping the last stored one.
        if (TextUtils.isEmpty(version)) {
            return;
        }
        editor.putString(ZAN_MP3_VERSION, version);
        editor.commit();
    }

    public void setLatestVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return;
        }
        editor.putString(LATEST_VERSION, version);
        editor.commit();
    }

    public String getLatestVersion() {
        // Falls back to a fixed version string when none has been stored.
        return preferences.getString(LATEST_VERSION, "1.2.0");
    }

    public boolean isFirstLaunch() {
        return (preferences.getInt(FIRST_LAUNCH, FIRST_LAUNCH_FLAG) == FIRST_LAUNCH_FLAG);
    }

    public void markFirstLaunchDone() {
        // Any value other than FIRST_LAUNCH_FLAG makes isFirstLaunch return false from then on.
        editor.putInt(FIRST_LAUNCH, 0);
        editor.commit();
    }

    public void setRecentlyAddedDays(int days) {
        editor.putInt(RECENTLY_ADDED_DAYS, days);
        editor.commit();
    }

    public int getRecentlyAddedDays() {
        return preferences.getInt(RECENTLY_ADDED_DAYS, DEFAULT_RECENT_DAYS);
    }

    /**
     * Writes any key, including typed ones; storing a String under a key later read with getInt or
     * getLong makes those reads throw ClassCastException.
     */
    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void setSearchHistory(ArrayList<String> historyList) {
        // An entry that itself contains the separator would come back as several entries from
        // getSearchHistory.
        String origHistory = join(historyList, HISTORY_SEPARATOR);
        editor.putString(SEARCH_HISTORY, origHistory);
        editor.commit();
    }

    public ArrayList<String> getSearchHistory() {
        String hisroys = preferences.getString(SEARCH_HISTORY, "");
        return split(hisroys, HISTORY_SEPARATOR);
    }

    public void clearSearchHistory() {
        // Stores "" instead of removing the key, so getSearchHistory returns null afterwards.
        editor.putString(SEARCH_HISTORY, "");
        editor.commit();
    }

    /**
     * Passes straight to the preferences without recording the listener in the weak list.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Returns true only when the listener is newly recorded; it is still registered with the
     * preferences when already recorded. A null listener does nothing and returns false.
     */
    public synchronized boolean addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {

        boolean ret = false;
        if (listener != null) {
            WeakReference<SharedPreferences.OnSharedPreferenceChangeListener> weakListener =
                    new WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>(listener);
            // WeakReference has no equals(), so compare the referents
            boolean found = false;
            for (WeakReference<SharedPreferences.OnSharedPreferenceChangeListener> ref : listeners) {
                if (ref.get() == listener) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ret = listeners.add(weakListener);
            }

            this.preferences.registerOnSharedPreferenceChangeListener(listener);
        }

        return ret;
    }

    /**
     * Removes every recorded entry for this listener and returns true if any was removed; it is
     * unregistered from the preferences even when it was never recorded.
     */
    public synchronized boolean unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        boolean ret = false;
        if (listener != null) {
            Iterator<WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>> iterator =
                    this.listeners.iterator();
            while (iterator.hasNext()) {
                // Compares by identity; a collected entry yields null and never matches a non-null
                // listener.
                if (iterator.next().get() == listener) {
                    iterator.remove();
                    ret = true;
                }
            }

            this.preferences.unregisterOnSharedPreferenceChangeListener(listener);
        }

        return ret;
    }
}
