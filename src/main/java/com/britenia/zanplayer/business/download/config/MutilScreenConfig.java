/*
 * Builds the paths of downloaded songs. The current layout uses the app's external music
 * directory, or internal files/Music when that is unavailable, with an optional album subfolder
 * and file names of the form songId_songName.mp3. Older downloads are looked up under a fixed
 * folder on the external storage root. findDownloadedFile and isSongDownloaded try the current
 * path first and then the legacy one, and count a file only when it exists and is non-empty.
 */
package com.britenia.zanplayer.business.download.config;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 下载文件的路径配置。
 */

public class MutilScreenConfig {

    /** 使用与app绑定的音乐存放路径 */
    public static String getMusicDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        if (dir == null) {
            dir = new File(context.getFilesDir(), "Music");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** 获取某首歌的文件存放路径（不创建文件），需传 Context */
    public static String getSongFilePath(Context context, String songId, String songName, String albumName) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "Music");
        }
        // A non-empty album adds one sanitized subfolder level; a null or empty album puts the
        // file straight into the music directory.
        if (albumName != null && !albumName.isEmpty()) {
            dir = new File(dir, sanitizeDirName(albumName));
        }
        // Creates the directories (not the file) as a side effect, so a simple lookup also creates
        // the album folder.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Example: songId 7, songName A/B and no album give musicDir/7_A_B.mp3, because the
        // sanitizer turns the slash into an underscore.
        String fileName = sanitizeFileName(songId + "_" + songName + ".mp3");
        return new File(dir, fileName).getAbsolutePath();
    }

    /** 兼容方法：尝试从 DownloadTask 对象获取文件路径 */
    public static String getTaskFilePath(Context context, Object task) {
        if (task == null) return null;
        try {
            // Reads public fields by reflection. A missing or non-String mSongId or mSongName
            // lands in the outer catch and returns null, while a missing mAlbumName only means
            // there is no album folder.
            String songId = (String) task.getClass().getField("mSongId").get(task);
            String songName = (String) task.getClass().getField("mSongName").get(task);
            String albumName = null;
            try {
                albumName = (String) task.getClass().getField("mAlbumName").get(task);
            } catch (Exception e) {
                // 忽略
            }
            return getSongFilePath(context, songId, songName, albumName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 查找已下载歌曲的文件路径，找不到时返回 null */
    public static String findDownloadedFile(Context context, String taskId, String songName, String albumName) {
        // 先尝试新路径
        String newPath = getSongFilePath(context, taskId, songName, albumName);
        if (newPath != null) {
            File file = new File(newPath);
            if (file.exists() && file.length() > 0) {
                return newPath;
            }
        }

        // 再尝试旧路径（兼容）
        String legacyDir = getLegacyDownloadDir();
        String legacyPath;
        if (albumName != null && !albumName.isEmpty()) {
            // The legacy name has no extension before sanitizing, and .mp3 is appended afterwards
            // unless it already ends with it, ignoring case. For example, songName x.MP3 is kept
            // as 7_x.MP3.
            legacyPath = legacyDir + sanitizeDirName(albumName) + File.separator + sanitizeFileName(taskId + "_" + songName);
        } else {
            legacyPath = legacyDir + sanitizeFileName(taskId + "_" + songName);
        }
        if (!legacyPath.toLowerCase().endsWith(".mp3")) {
            legacyPath += ".mp3";
        }
        File legacyFile = new File(legacyPath);
        if (legacyFile.exists() && legacyFile.length() > 0) {
            return legacyPath;
        }

        return null;
    }

    @Deprecated
    public static String getLegacyDownloadDir() {
        String basePath = getExternalStorageRoot();
        // Ensures a trailing slash, because callers join file names straight onto the returned
        // directory string.
        if (!basePath.endsWith("/"))
            basePath += "/";
        return basePath + "zanplayer/Download/";
    }

    public static String getBriteniaDownloadDir() {
        String basePath = getExternalStorageRoot();
        if (!basePath.endsWith("/"))
            basePath += "/";
        return basePath + "britenia/download/";
    }

    public static String getCacheDir() {
        String basePath = getExternalStorageRoot();
        if (!basePath.endsWith("/"))
            basePath += "/";
        return basePath + "zanplayer/cache/";
    }

    public static String getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Same two-step check as findDownloadedFile, but it returns a flag and logs which location
     * matched.
     */
    public static boolean isSongDownloaded(Context context, String taskId, String songName, String albumName) {
        String path = getSongFilePath(context, taskId, songName, albumName);
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.length() > 0) {
                Log.d("DownloadDebug", "文件存在于新路径: " + path);
                return true;
            }
        }

        // 兼容旧路径
        String legacyDir = getLegacyDownloadDir();
        String legacyPath;
        if (albumName != null && !albumName.isEmpty()) {
            legacyPath = legacyDir + sanitizeDirName(albumName) + File.separator + sanitizeFileName(taskId + "_" + songName);
        } else {
            legacyPath = legacyDir + sanitizeFileName(taskId + "_" + songName);
        }
        if (!legacyPath.toLowerCase().endsWith(".mp3")) {
            legacyPath += ".mp3";
        }
        File legacyFile = new File(legacyPath);
        if (legacyFile.exists() && legacyFile.length() > 0) {
            Log.d("DownloadDebug", "文件存在于旧路径: " + legacyPath);
            return true;
        }
        Log.d("DownloadDebug", "文件不存在");
        return false;
    }

    private static String sanitizeFileName(String name) {
        if (name == null) return "unknown";
        // Replaces each of the characters \ / : * ? " < > | with an underscore; a null name
        // becomes "unknown".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static String sanitizeDirName(String name) {
        // Uses the same replacement, but a null name becomes an empty string.
        if (name == null) return "";
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
