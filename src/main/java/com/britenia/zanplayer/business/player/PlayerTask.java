/*
 * Serializable record of one song's metadata and play state, with public fields that callers set
 * directly. copyData merges another record into this one, and the copy constructor is built on it.
 * Cover bitmaps live in one static LRU cache shared by every instance, keyed by mSongId and
 * created lazily on first use.
 */
package com.britenia.zanplayer.business.player;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.Serializable;

public class PlayerTask implements Serializable{

	private static final String TAG = "PlayerTask";

	/**
	 * Shared by every instance and not part of the serialized state; its size is counted in
	 * kilobytes.
	 */
	private static transient LruCache<String, Bitmap> mAlbumCoverBitmapLruCache;

	public PlayerTask(){

	}

	public PlayerTask(PlayerTask pTask){
		copyData(pTask);
	}

	/**
	 * Stores the cover under mSongId, replacing any earlier cover for that id; LruCache throws
	 * NullPointerException on a null key or value, so mSongId must be set.
	 */
	public void cacheCoverImage(Bitmap coverImage){
		if (mAlbumCoverBitmapLruCache == null) {
			initLruCache();
		}
		mAlbumCoverBitmapLruCache.put(mSongId, coverImage);
	}

	/**
	 * Does nothing if the cache has never been created.
	 */
	public void clearCachedCoverImage(){
		if (mAlbumCoverBitmapLruCache != null) {
			mAlbumCoverBitmapLruCache.remove(mSongId);
		}
	}

	public void copyData(PlayerTask pTask){
		// Non-null strings overwrite, null strings keep this object's value, and primitive fields
		// are always copied. For example, a source with mSongName null and mDuration 0 keeps the
		// current name but resets mDuration to 0.
		if(pTask == null) return;
		if(pTask.mSongOrder != null) mSongOrder = pTask.mSongOrder;
		if(pTask.mSongId != null) mSongId = pTask.mSongId;
		if(pTask.mSingerId != null) mSingerId = pTask.mSingerId;
		if(pTask.mSongHits != null) mSongHits = pTask.mSongHits;
		if(pTask.mSongNameL != null) mSongNameL = pTask.mSongNameL;
		if(pTask.mSongName != null) mSongName = pTask.mSongName;
		if(pTask.mSongAlias != null) mSongAlias = pTask.mSongAlias;
		if(pTask.mPlayUrl != null) mPlayUrl = pTask.mPlayUrl;
		if(pTask.mHQDown != null) mHQDown = pTask.mHQDown;
		if(pTask.mSQDown != null) mSQDown = pTask.mSQDown;
		if(pTask.mAlbumUrl != null) mAlbumUrl = pTask.mAlbumUrl;
		if(pTask.mSingerName != null) mSingerName = pTask.mSingerName;
		if(pTask.mLrcLink != null) mLrcLink = pTask.mLrcLink;
		if(pTask.mLrcPath != null) mLrcPath = pTask.mLrcPath;
		if(pTask.mAlbumName != null) mAlbumName = pTask.mAlbumName;
		if(pTask.mFilePath != null) mFilePath = pTask.mFilePath;
		if(pTask.mBuyLink != null) mBuyLink = pTask.mBuyLink;
		if(pTask.mVideoId != null) mVideoId = pTask.mVideoId;
		if(pTask.mAlbumId != null) mAlbumId = pTask.mAlbumId;
		mSustain = pTask.mSustain;
		mFileSize = pTask.mFileSize;
		mPlayPosition = pTask.mPlayPosition;
		mDuration = pTask.mDuration;
		mNoDown = pTask.mNoDown;
	}

	/**
	 * Returns null when nothing is cached for mSongId or the cover has been evicted.
	 */
	public Bitmap getCachedCoverImage(){
		if(mAlbumCoverBitmapLruCache == null){
			initLruCache();
		}
		return mAlbumCoverBitmapLruCache.get(mSongId);
	}

	public void initLruCache(){
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		// For example, a 256 MB heap gives maxMemory 262144 KB and a cache of 32768 KB. sizeOf
		// uses the same unit, so one 512x512 ARGB_8888 cover counts as 1024.
		mAlbumCoverBitmapLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public String mSongOrder;
	public String mSongId;
	public String mSingerId;
	public String mSongHits;
	public String mSongNameL;
	public String mSongName;
	public String mSongAlias;
	public String mPlayUrl;
	public String mHQDown;
	public String mSQDown;
	public String mAlbumUrl;
	public String mSingerName;
	public String mLrcLink;
	public String mLrcPath;
	public String mAlbumName;
	public String mFilePath;
	public String mBuyLink;
	public String mVideoId;
	public String mAlbumId;
	public boolean mSustain = false;
	public long mFileSize;
	public long mPlayPosition;
	public long mDuration;
	public long mNoDown = 0;
}
