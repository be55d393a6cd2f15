package com.britenia.zanplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Storage {

    private static File apkDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "apk");
        }
        dir.mkdirs();
        return dir;
    }

    public static File getApkFile(Context context, String name) {
        return new File(apkDir(context), name + ".apk");
    }

    /** name.tmp; when an old apk of that name is still there, name_new.tmp so the finished file does not clash. */
    public static File getApkTmpFile(Context context, String name, boolean apkExists) {
        return new File(apkDir(context), name + (apkExists ? "_new" : "") + ".tmp");
    }

    /** Lower-case hex MD5 of the file's bytes; null when it cannot be read. */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** content:// Uri through the app's FileProvider (authority: package name + ".fileprovider"). */
    public static Uri getUriForFile(File file, Context context) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Last path segment of a URL, without query or fragment. */
    public static String getFileName(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A title made safe for a file name, followed by "_"; "" for none. */
    public static String toFileNamePrefix(String title) {
        if (title == null || title.trim().isEmpty()) {
            return "";
        }
        return title.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_") + "_";
    }
}
