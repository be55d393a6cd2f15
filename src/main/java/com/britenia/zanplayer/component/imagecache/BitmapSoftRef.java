/*
 * Soft reference to a Bitmap that carries its cache key, so a cleared reference taken from the
 * queue identifies its map entry.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class BitmapSoftRef extends SoftReference<Bitmap> {
    public String key;
    public BitmapSoftRef(String text,  Bitmap bitmap, ReferenceQueue<Bitmap> referenceQueue) {
        super(bitmap, referenceQueue);
        this.key = text;
    }
}
