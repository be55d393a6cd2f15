/*
 * Contract for queuing memory or file downloads, starting them with a listener, and removing them
 * by the int id each add returns.
 */
package com.britenia.zanplayer.component.download;

import com.koushikdutta.async.http.AsyncHttpRequest;

public interface IHttpDownloadManager {

    int addFileTask(AsyncHttpRequest request, String filename);

    int addFileTaskWithOffset(AsyncHttpRequest request, String filename, long offset);

    int addMemoryTask(AsyncHttpRequest request);

    boolean removeTask(int taskId);

    void removeAllTasks();

    int getTaskCount();

    boolean startTask(int taskId, IHttpDownloadListener listener);

}
