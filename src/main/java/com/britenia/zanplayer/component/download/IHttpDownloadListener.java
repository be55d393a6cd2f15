/*
 * Callbacks through which a started download reports progress and completion by task id.
 */
package com.britenia.zanplayer.component.download;

public interface IHttpDownloadListener {

    void onProgress(int task_id, long current_len, long total_len);

    void onComplete(int task_id, Exception exception, long content_len, byte[] content);
}
