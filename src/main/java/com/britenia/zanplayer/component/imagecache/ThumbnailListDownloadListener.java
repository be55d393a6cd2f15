/*
 * Receives progress from downloadThumbnails as a result code and a 0–100 percentage; negative
 * codes mark invalid input, cancellation or failure.
 */
package com.britenia.zanplayer.component.imagecache;

public interface ThumbnailListDownloadListener {
    public static final int RESULT_OK = 0;
    public static final int RESULT_INVALID_INPUT = -1;
    public static final int RESULT_CANCELLED = -2;
    public static final int RESULT_FAILED = -3;

    public void onProgress(int code, int progress);
}
