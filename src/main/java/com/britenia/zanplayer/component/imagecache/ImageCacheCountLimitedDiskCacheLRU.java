/*
 * Keeps a count-limited LRU index of the files in one cache directory, mapping each file path to a
 * last-use time. initialize clears state and reloads the index from .dirinfo. trimToLimit then
 * scans the directory, rebuilds the newest-first orderedKeys list if unindexed files appeared,
 * deletes the oldest half once the count reaches maxCount, and saves the index. touch moves a path
 * to the front with the current time, and saveIndex writes the order back through a temporary
 * file. Index state is guarded by the timestamps lock, and touch and saveIndex do nothing until
 * trimToLimit sets indexLoaded.
 */
package com.britenia.zanplayer.component.imagecache;

import com.britenia.zanplayer.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 自定义最大数目的本地磁盘缓存，最近最少策略
 */
public class ImageCacheCountLimitedDiskCacheLRU {

    public static final String TAG = "ThumbnailCountLimitedDiskCacheLRU";
    private final int maxCount;

    /**
     * Sum of sizeOf over indexed files; since sizeOf returns 1, it is a file count.
     */
    private final AtomicLong totalSize; // 当前缓存文件个数

    public static final int TYPE_STRING = 0;
    public static final int TYPE_LONG = 1;
    /**
     * 文件描述 字符串，最后修改时间
     */
    private Map<String, Long> timestamps = Collections.synchronizedMap(new HashMap<String, Long>());


    /**
     * Pairs a path with its time for sorting; compareTo negates the time comparison, so sorting
     * puts the newest first.
     */
    private class fileInfo implements Comparable<fileInfo> {
        public String uri = null;
        public Long lastModified = null;

        public fileInfo(String uri, Long lastModified) {
            this.uri = uri;
            this.lastModified = lastModified;
        }

        @Override
        public int compareTo(fileInfo info) {
            return -lastModified.compareTo(info.lastModified);
        }

    }
    /**
     * Paths ordered from newest (index 0) to oldest; trimToLimit deletes from the end.
     */
    private ArrayList<String> orderedKeys = new ArrayList<String>();
    private boolean indexLoaded = false;

    protected File cacheDir;

    public ImageCacheCountLimitedDiskCacheLRU(File cacheDir, int maxCount) {
        this.cacheDir = cacheDir;
        this.maxCount = maxCount;
        totalSize = new AtomicLong();
        initialize();
    }

    /**
     * Format: an int entry count, then two fields per entry, each an int type tag, an int length
     * and a payload (string bytes for TYPE_STRING, a long for TYPE_LONG). Returns false on any
     * malformed field or IO error.
     */
    private boolean loadIndex() {
        String dirinfo = cacheDir + "/.dirinfo";
        DataInputStream in = null;
        synchronized (timestamps) {
            boolean success = true;
            long tmpsize = 0;
            String uri = null;

            int objType = TYPE_STRING;
            long lastModified = 0;
            try {
                // 读入原有的记录加入到map中
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(dirinfo)));
                // Entries are appended in file order, and saveIndex writes them newest first, so
                // orderedKeys keeps that order.
                for (int i = in.readInt(); i != 0 && success; i--) {
                    for (int j = 2; j != 0 && success; j--) {
                        objType = in.readInt();
                        int len = in.readInt();
                        // A nonpositive length marks the file as unreadable and stops parsing.
                        if (len <= 0) {
                            success = false;
                            break;
                        }
                        switch (objType) {
                            case TYPE_STRING:
                                byte[] buf = new byte[len];
                                // A short read of the string bytes also ends parsing.
                                if (len == in.read(buf)) {
                                    uri = new String(buf);
                                } else {
                                    success = false;
                                }
                                break;
                            case TYPE_LONG:
                                lastModified = in.readLong();
                                break;
                            default:
                                success = false;
                                break;
                        }
                    }
                    // Records whose file FileUtil reports as zero length are skipped.
                    if (success && 0 != FileUtil.getFileLength(uri)) {
                        timestamps.put(uri, lastModified);
                        orderedKeys.add(uri);
                        tmpsize += sizeOf(uri);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // On failure, entries read before the error stay in the map and totalSize is left as
            // is; the scan in trimToLimit recomputes it.
            if (success) {
                totalSize.set(tmpsize);
            }
            return success;
        }

    }

    private void trimToLimit() {
        synchronized (timestamps) {
            // orderedKeys is rebuilt by sorting every timestamp only when the scan found paths
            // missing from the map; otherwise the loaded order is kept.
            if (scanFiles()) {
                ArrayList<fileInfo> tmpList = new ArrayList<fileInfo>();
                for (String uri : timestamps.keySet()) {
                    long lastModified = timestamps.get(uri);
                    fileInfo info = new fileInfo(uri, lastModified);
                    tmpList.add(info);
                }
                orderedKeys.clear();
                Collections.sort(tmpList);
                for (fileInfo info : tmpList) {
                    orderedKeys.add(info.uri);
                }
                tmpList.clear();
            }
            // 缓存数目达到上限时，删除最旧的一半
            if (maxCount <= orderedKeys.size()) {
                // Example: maxCount 100 with 100 keys gives freecount 50, deleting indices 99 down
                // to 50; the condition i > 0 always spares index 0.
                int freecount = orderedKeys.size() / 2;
                for (int i = orderedKeys.size() - 1; i > 0 && freecount > 0; --i, freecount--) {
                    FileUtil.deleteFile(orderedKeys.get(i));
                    timestamps.remove(orderedKeys.get(i));
                    totalSize.set(totalSize.get() - sizeOf(orderedKeys.get(i)));
                    // Removing from the tail keeps the lower indices valid for the next step.
                    orderedKeys.remove(i);
                }
            }
            // Set here, so touch and saveIndex start working only after a full initialize.
            indexLoaded = true;
        }
        // Called outside the lock; saveIndex takes the lock again itself.
        saveIndex();
    }

    private void clearState() {
        synchronized (timestamps) {
            timestamps.clear();
            orderedKeys.clear();
            totalSize.set(0);
            indexLoaded = false;
        }
    }

    /**
     * 获取当前缓存数
     *
     * @return 是否发现了新的缓存文件
     */
    private boolean scanFiles() {
        boolean updatePerformed = false;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            long tmpsize = 0;
            for (File f : files) {
                // Index and marker files are not counted as cache entries.
                if (f.getPath().endsWith(".nomedia") || f.getPath().endsWith(".dirinfo")
                        || f.getPath().endsWith(".dirinfo_bak")) {
                    continue;
                }
                tmpsize += sizeOf(f.getPath());
                if (timestamps.get(f.getPath()) == null) {
                    updatePerformed = true;
                    // New files take their filesystem modification time, while already indexed
                    // paths keep their stored time.
                    timestamps.put(f.getPath(), f.lastModified());
                }
            }
            // totalSize is recomputed from the directory contents, not from the map.
            totalSize.set(tmpsize);
        }
        return updatePerformed;
    }

    /**
     * 清空磁盘缓存
     */
    public void clearAll() {
        // Also resets indexLoaded, so touch and saveIndex are ignored until initialize runs again;
        // every file in the directory, including .dirinfo, is deleted.
        clearState();
        synchronized (timestamps) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 写入新的文件，更新缓存表
     */
    public void touch(String uri) {
        // Calls made before initialize completes are dropped.
        if (!indexLoaded) return;
        long modifyTime = System.currentTimeMillis();
        synchronized (timestamps) {
            if (timestamps.get(uri) != null) {
                timestamps.remove(uri);
                orderedKeys.remove(uri);
            }
            // Inserting at the front marks the path as the most recent.
            orderedKeys.add(0, uri);
            timestamps.put(uri, modifyTime);
        }
    }

    protected int sizeOf(String uri) {
        return 1;
    }

    public void saveIndex() {
        String dirinfo = cacheDir + "/.dirinfo";
        String dirinfo_tmp = cacheDir + "/.dirinfo_bak";
        DataOutputStream out = null;
        // Skipped before loading and when the map is empty, so an empty index never replaces the
        // existing file.
        if (!indexLoaded)
            return;
        synchronized (timestamps) {
            if (timestamps.size() == 0)
                return;
            try {
                // Written to .dirinfo_bak first; an exception returns before the existing .dirinfo
                // is touched.
                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
                        dirinfo_tmp)));
                out.writeInt(timestamps.size());
                for (int i = 0; i < orderedKeys.size(); ++i) {
                    if (timestamps.get(orderedKeys.get(i)) != null) {
                        String uri = orderedKeys.get(i);
                        // 文件描述 字符串，最后修改时间
                        out.writeInt(TYPE_STRING);
                        byte[] uriBytes = uri.getBytes();
                        out.writeInt(uriBytes.length);
                        out.write(uriBytes);
                        long lastModified = timestamps.get(uri);
                        out.writeInt(TYPE_LONG);
                        // The long's length field is written as 64, which loadIndex only checks
                        // for being positive.
                        out.writeInt(64);
                        out.writeLong(lastModified);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return;
            }
            // The old index is deleted and the temporary file is renamed into its place.
            FileUtil.deleteFile(dirinfo);
            File tmpfile = new File(dirinfo_tmp);
            tmpfile.renameTo(new File(dirinfo));
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: clearing state lets loadIndex start empty, and trimToLimit both reconciles
     * with the directory and sets indexLoaded.
     */
    public void initialize() {
        clearState();
        loadIndex();
        trimToLimit();
    }
}
