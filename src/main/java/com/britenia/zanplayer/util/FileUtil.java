/*
 * Path and file helpers over java.io: app and external storage roots, folder creation, recursive
 * size and delete, and whole-file read and write. sizeOf and deleteChildren are package-private
 * and walk folders recursively; deleteChildren empties a folder but keeps the folder itself.
 * readFile and writeFile report an IOException as false instead of throwing it.
 */
package com.britenia.zanplayer.util;

import android.os.Environment;

import com.britenia.zanplayer.base.ZanplayerApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /** App files folder, ending with a separator. */
    public static String getInternalRoot() {
        return ZanplayerApplication.getApplicationInstance().getFilesDir().getAbsolutePath() + File.separator;
    }

    /** External storage root, no trailing separator. */
    public static String getExternalRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Returns the path when the folder exists (made if create), else null. */
    public static String createDir(String path, boolean create) {
        File dir = new File(path);
        // Returns null when path names a regular file or when mkdirs fails; an existing folder is
        // returned even when create is false.
        if (!dir.isDirectory() && (!create || !dir.mkdirs())) {
            return null;
        }
        return path;
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static long getFileLength(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** A file's length, or a folder's total. */
    public static long getFileSize(String path) {
        return path == null ? 0 : sizeOf(new File(path));
    }

    static long sizeOf(File f) {
        // listFiles returns null for a plain file, a missing path or an unreadable folder, so
        // those give the file's length or 0.
        File[] children = f.listFiles();
        if (children == null) {
            return f.isFile() ? f.length() : 0;
        }
        long size = 0;
        for (File c : children) {
            size += sizeOf(c);
        }
        return size;
    }

    static void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                // A folder's children are emptied first because File.delete fails on a folder that
                // is not empty.
                deleteChildren(c);
                c.delete();
            }
        }
    }

    public static boolean readFile(String path, ByteArrayOutputStream output) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                output.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored; a parent that could not be made shows up as the
            // FileOutputStream IOException, and the method returns false.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
