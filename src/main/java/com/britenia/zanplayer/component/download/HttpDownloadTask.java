/*
 * Mutable record of one download task, filled in by HttpDownloadManager; offset and filePath are
 * used only by file tasks.
 */
package com.britenia.zanplayer.component.download;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpRequest;

/*下载任务*/
class HttpDownloadTask {
    final static int TYPE_MEMORY = 0;
    final static int TYPE_FILE = 1;

    int type;   /* 0: memeory 1: file */
    AsyncHttpRequest request;
    long offset;
    String filePath;
    IHttpDownloadListener listener;
    Future<?> future;

    HttpDownloadTask() {
        type = TYPE_MEMORY;
    }
};
