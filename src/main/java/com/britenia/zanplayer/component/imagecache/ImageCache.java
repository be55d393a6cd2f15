/*
 * Two-level in-memory bitmap cache keyed by each URI's disk cache path, with a count-limited disk
 * index alongside. put stores a bitmap in an access-ordered hard map. When that map holds more
 * than maxMemoryCount entries, its eldest entry is demoted to a soft-reference map; when the
 * tracked byte total exceeds maxMemorySizeKb, the eldest entry is dropped outright. get checks the
 * hard map, then the soft map, and on a hit refreshes the path in the disk index. initDiskCache
 * builds that index only when maxDiskCount is positive, and writeBytes and deleteDiskFile do
 * nothing otherwise.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;

import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.util.FileUtil;
import com.britenia.zanplayer.component.dbmanager.CgiCacheNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 缓存结构
 */

public class ImageCache {

    private static final float LOAD_FACTOR = 0.75f;

    public static final String DIR_NAME = "ImageCache";

    /**
     * Sum of getRowBytes()*getHeight() in bytes for bitmaps in the hard map; put adds to it, while
     * eviction, demotion and trimMemory subtract from it.
     */
    private long currentMemorySize;       //当前缓存大小

    /**
     * 硬缓存，每次缓存和命中都会重置
     */
    protected LinkedHashMap<String, Bitmap> memoryCache;

    /**
     * 软缓存，强缓存置换出来的缓存放到这
     */
    protected LinkedHashMap<String, BitmapSoftRef> softCache;

    /**
     * 缓存持久化目录
     */
    protected ImageCacheCountLimitedDiskCacheLRU diskCache = null;

    /**
     * 缓存GC队列，目的是释放保存软引用的map
     */
    protected ReferenceQueue<Bitmap> referenceQueue;
    /**
     * 缓存名字
     */

    String cacheName;

    /**
     * 内存图片缓存最大个数
     */
    protected int maxMemoryCount = 0;

    /**
     * 磁盘缓存最大个数限制
     */
    protected int maxDiskCount = 0;

    private boolean useInternalDisk = false;        //是不是用内部目录的缓存？

    private String internalDir;
    private String externalDir;

    /**
     * Hard-map byte limit in KB; the constructor replaces this default with total memory * 1024 *
     * memoryRatio.
     */
    private long maxMemorySizeKb = 1024 * 4;

    private float memoryRatio = 0.05f; //5%的内存作为缓存大小

    public ImageCache(String name, String cachePath, int maxMemoryCount, int maxPersistanceCount, boolean useInternalDisk) {

        // Example: if getTotalMemory() returns 2048, the limit is 2048*1024*0.05 = 104857.6,
        // truncated to 104857 KB.
        maxMemorySizeKb = (long)(DeviceUtils.getTotalMemory() * 1024  * memoryRatio);

        // Access order (third argument true) makes iteration run from least to most recently used,
        // which the eviction callback and trimMemory rely on.
        memoryCache = new LinkedHashMap<String, Bitmap>(maxMemoryCount, LOAD_FACTOR, true) {
            private static final long serialVersionUID = 7L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                // Runs inside put before the new bitmap's bytes are added, so it sees the previous
                // total; for example, 10485760 bytes / 1024 = 10240 KB is compared with the limit.
                // Only the single eldest entry is removed per put.
                if (currentMemorySize / 1024 > maxMemorySizeKb) {
                    // 超过内存容量大小的限定
                    if (eldest != null && eldest.getValue() != null){
                        currentMemorySize -= eldest.getValue().getRowBytes() * eldest.getValue().getHeight();
                    }
                    // Over the byte limit, the eldest entry is discarded rather than demoted to
                    // the soft map.
                    return true;
                } else if (size() > ImageCache.this.maxMemoryCount) {
                    // 把最少使用的硬缓存置换到软缓存
                    BitmapSoftRef softRef = new BitmapSoftRef(eldest.getKey(),eldest.getValue(), referenceQueue);
                    // A demoted bitmap leaves the hard map, so its bytes are subtracted from
                    // currentMemorySize as well.
                    currentMemorySize -= eldest.getValue().getRowBytes() * eldest.getValue().getHeight();
                    // This callback runs while put holds the memoryCache lock, so locks nest as
                    // memoryCache then softCache, the same order clear() uses.
                    synchronized (softCache) {
                        softCache.put(eldest.getKey(), softRef);
                    }
                    return true;
                }
                return false;
            }
        };

        // Holds at most maxMemoryCount soft references; the field is read at call time, so the
        // assignment later in the constructor still applies.
        softCache = new LinkedHashMap<String, BitmapSoftRef>(maxMemoryCount * 2, LOAD_FACTOR, true) {
            private static final long serialVersionUID = 8L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BitmapSoftRef> eldest) {
                return size() > ImageCache.this.maxMemoryCount;
            }
        };

        referenceQueue = new ReferenceQueue<Bitmap>();

        this.maxMemoryCount = maxMemoryCount;
        this.maxDiskCount = maxPersistanceCount;

        this.useInternalDisk = useInternalDisk;

        this.cacheName = name;

        // Only the directory for the chosen storage is created; the other dir field stays null.
        if (this.useInternalDisk) {
            internalDir = FileUtil.createDir(FileUtil.getInternalRoot() + DIR_NAME + File.separator + cachePath, true);
        } else {
            externalDir = FileUtil.createDir(FileUtil.getExternalRoot() + File.separator + DIR_NAME + File.separator + cachePath, true);
        }

    }

    /**
     * 清除软引用集合中被回收的软引用对象
     */
    private void removeCollectedRefs() {
        BitmapSoftRef collectedRef;
        synchronized (softCache) {
            // Each reference enqueued after its bitmap was collected carries its key, which
            // removes the now-empty entry.
            while ((collectedRef = (BitmapSoftRef) referenceQueue.poll()) != null) {
                softCache.remove(collectedRef.key);
            }
        }
    }

    private String hashKey(String input) {
        return CgiCacheNode.computeMd5(input);
    }

    /**
     * 检查内存，完成当前request任务的同时，如果内存压力过大，调用本方法，按百分比释放缓存
     *
     * @param percent 要释放的硬缓存比例，0到1之间
     */
    public void trimMemory(float percent) {
        // Out-of-range fractions leave everything untouched, including the soft map.
        if (percent > 1 || percent < 0) {
            return;
        }
        // The soft map is emptied completely, whatever the percent.
        synchronized (softCache) {
            softCache.clear();
        }

        synchronized (memoryCache) {
            // 释放最近最少使用的硬缓存
            int maxItemsToFree = (int)(memoryCache.size() * percent);
            // Iteration starts at the least recently used entry; for example, 10 entries at
            // percent 0.35 gives (int)3.5 = 3 removals.
            Iterator<Map.Entry<String, Bitmap>> iterator = memoryCache.entrySet().iterator();
            while (iterator.hasNext()) {
                if (maxItemsToFree-- <= 0) {
                    return;
                }
                Bitmap freed = iterator.next().getValue();
                if (freed != null) {
                    currentMemorySize -= freed.getRowBytes() * freed.getHeight();
                }
                iterator.remove();
            }
        }
    }

    /**
     * 清空回收所有缓存Bitmap
     */
    public void clear() {
        // Takes the locks in the same order as put's eviction path, memoryCache then softCache.
        synchronized (memoryCache) {
            synchronized (softCache) {
                memoryCache.clear();
                softCache.clear();
                currentMemorySize = 0;
                memoryRatio -= 0.0002;
            }
        }
    }

    public boolean deleteDiskFile(String path) {
        // Short-circuit order means nothing is deleted when the disk cache is disabled or path is
        // null.
        return (maxDiskCount > 0 && path != null && FileUtil.deleteFile(path));
    }

    /**
     * Creates the disk index on the first call and reloads it on every call; the index constructor
     * also initializes, so the first call loads it twice.
     */
    public void initDiskCache() {
        if (maxDiskCount > 0) {
            if (diskCache == null) {
                File cacheDir = new File(useInternalDisk ? internalDir : externalDir);
                diskCache = new ImageCacheCountLimitedDiskCacheLRU(cacheDir, maxDiskCount);
            }
            diskCache.initialize();
        }
    }

    public void flushDiskCache() {
        if (diskCache != null) {
            diskCache.saveIndex();
        }
    }

    /**
     * 获取缓存路径
     */
    public String getCachePath(String uri) {
        // Chosen dir + separator + hash of the URI; this path is also the key in both memory maps
        // and in the disk index.
        return useInternalDisk ? internalDir + File.separator + hashKey(uri.toString())
                : externalDir + File.separator + hashKey(uri.toString());
    }

    /**
     * Same hash under a tmp subdirectory, with .tmp appended.
     */
    public String getTempPath(String uri) {
        return (useInternalDisk ?
                internalDir + File.separator + "tmp" + File.separator + hashKey(uri.toString())
                : externalDir + File.separator + "tmp" + File.separator + hashKey(uri.toString()))
                + ".tmp";
    }

    public String getExternalDir() {
        return externalDir;
    }

    public long getFileSize(String file) {
        return FileUtil.getFileSize(file);
    }

    public String getInternalDir() {
        return internalDir;
    }

    /**
     * Returns null for a null URI or a miss; a soft-map hit is returned without being moved back
     * into the hard map.
     */
    public Bitmap get(String uri) {
        if (uri == null) return null;
        String path = getCachePath(uri);

        Bitmap bitmap = null;

        try {
            if (memoryCache != null) {
                // Locked because get on an access-ordered map reorders its entries.
                synchronized (memoryCache) {
                    bitmap = memoryCache.get(path);
                }
            }

            if (bitmap == null) {
                synchronized (softCache) {
                    if (softCache.containsKey(path)) {
                        bitmap = softCache.get(path).get();
                        // The referent was already collected, so the stale entry is dropped now
                        // instead of waiting for the queue.
                        if (bitmap == null) {
                            softCache.remove(path);
                        }
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only hits refresh the disk index entry, and touch does nothing until the index has
            // loaded.
            if (bitmap != null) {
                if (diskCache != null) diskCache.touch(path);
            }
        }
        return bitmap;
    }

    /**
     * 缓存图片
     */
    public void put(String uri, Bitmap bmp) {
        if (bmp == null) return;
        String path = getCachePath(uri);

        // The disk index is refreshed even when no file has been written for this path.
        if (diskCache != null) {
            diskCache.touch(path);
        }

        try {
            // Purges cleared soft references before adding a new entry.
            removeCollectedRefs();
            if (memoryCache != null) {
                synchronized (memoryCache) {
                    // An existing key keeps its old bitmap, and containsKey does not change the
                    // access order.
                    if (!memoryCache.containsKey(path)) {
                        memoryCache.put(path, bmp);
                        currentMemorySize += bmp.getRowBytes() * bmp.getHeight();
                    }
                }
            } else {
                // Soft-only path, used when memoryCache is null.
                synchronized (softCache) {
                    if (!softCache.containsKey(path)) {
                        BitmapSoftRef ref = new BitmapSoftRef(path, bmp, referenceQueue);
                        softCache.put(path, ref);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从本地文件获取图片字节数组
     */
    public byte[] readBytes(String path) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte buffer[] = null;
        // The method returns null when FileUtil.readFile reports failure.
        boolean readed = FileUtil.readFile(path, output);
        if (readed) {
            buffer = output.toByteArray();
        }

        try {
            output.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return buffer;
    }

    /**
     * 把图片字节写到本地文件
     */
    public boolean writeBytes(String path, byte[] bytes) {
        // Writing is refused when the disk cache is disabled.
        if (maxDiskCount > 0 && path != null) {
            return FileUtil.writeFile(bytes, path);
        } else {
            return false;
        }
    }
}
