/*
 * Holds a cache's name and its memory and persistence thresholds as public fields, set by the
 * constructor.
 */
package com.britenia.zanplayer.component.imagecache;

public class ImageCacheParameters {
    public static final String TAG = "ThumbnailCacheParameters";
    public String cacheName;
    public int cacheMemoryThreshold;
    public int cachePersistenceThreshold;

    public ImageCacheParameters(String cacheName, int cacheMemoryThreshold, int cachePersistanceThreshold) {
        this.cacheName = cacheName;
        this.cacheMemoryThreshold = cacheMemoryThreshold;
        this.cachePersistenceThreshold = cachePersistanceThreshold;
    }
}
