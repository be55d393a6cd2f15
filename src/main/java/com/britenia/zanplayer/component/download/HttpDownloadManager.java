/*
 * Keeps a table of download tasks keyed by int id and runs them on the shared AsyncHttpClient. A
 * task is first registered by an add method, which returns its id or -1 for a null request.
 * startTask then stores the listener and the future of the running request. Memory tasks collect
 * the whole body and deliver it in one onComplete. File tasks go through AsyncHttpFileDownloader
 * and deliver progress, then onComplete with the final file position. Removing a task cancels its
 * future, and callbacks that find the future cleared or cancelled are dropped.
 */
package com.britenia.zanplayer.component.download;

import android.util.SparseArray;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.RequestCallback;

import java.util.concurrent.ExecutionException;

public class HttpDownloadManager implements IHttpDownloadManager {
    /**
     * Shared by all instances and guarded by the class lock, so ids stay unique across managers
     * until the counter wraps.
     */
    private static Integer lastTaskId = 0;
    private SparseArray<HttpDownloadTask> tasks;

    private int registerTask(HttpDownloadTask task) {
        int taskId;
        synchronized (HttpDownloadManager.class) {
            lastTaskId++;
            // Past Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE, and the counter
            // restarts at 1, so ids stay positive and -1 never names a task.
            if (lastTaskId < 0) {
                lastTaskId = 1;
            }
            taskId = lastTaskId;
        }
        // The table has its own lock, separate from the counter's class lock.
        synchronized (tasks) {
            tasks.put(taskId, task);
        }
        return taskId;
    }

    public HttpDownloadManager() {
        tasks = new SparseArray<HttpDownloadTask>();
    }

    @Override
    public int addFileTask(AsyncHttpRequest request, String strFilename) {
        // Offset 0 means writing starts at the beginning of the file.
        return addFileTaskWithOffset(request, strFilename, 0);
    }

    @Override
    public int addFileTaskWithOffset(AsyncHttpRequest request, String strFilename, long lOffset) {
        if (request == null) {
            return -1;
        }
        HttpDownloadTask task = new HttpDownloadTask();
        task.type = HttpDownloadTask.TYPE_FILE;
        task.request = request;
        task.offset = lOffset;
        // A null filename throws NullPointerException here, whereas a null request returns -1.
        task.filePath = new String(strFilename);
        return registerTask(task);
    }

    @Override
    public int addMemoryTask(AsyncHttpRequest request) {
        if (request == null) {
            return -1;
        }
        HttpDownloadTask task = new HttpDownloadTask();
        task.type = HttpDownloadTask.TYPE_MEMORY;
        task.request = request;
        return registerTask(task);
    }

    @Override
    public boolean removeTask(int nTaskID) {
        HttpDownloadTask task;
        synchronized (tasks) {
            // Lookup and delete happen under one lock, so two concurrent removals cannot both
            // cancel the same task; the cancel itself runs outside the lock.
            task = tasks.get(nTaskID);
            if (task != null) {
                tasks.delete(nTaskID);
            }
        }
        if (task == null) {
            return false;
        }

        cancelTask(task);
        return true;
    }

    private void cancelTask(HttpDownloadTask task) {
        if (task == null) {
            return;
        }
        if (task.future != null) {
            try {
                // Cancelling first lets callbacks that are already queued see isCancelled and skip
                // the listener.
                task.future.cancel(true);
                /* 若连接已完成，关闭返回的响应 */
                Object ret = task.future.get();
                if (ret != null && ret instanceof AsyncHttpResponse) {
                    ((AsyncHttpResponse)ret).close();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // A cleared future also makes any later callback of this task return early.
            task.future = null;
        }
    }

    @Override
    public void removeAllTasks() {
        synchronized (tasks) {
            int nSize = tasks.size();
            // Unlike removeTask, cancellation here runs while the table lock is held.
            for (int i = 0; i < nSize; ++i) {
                cancelTask(tasks.valueAt(i));
            }
            tasks.clear();
        }
    }

    @Override
    public int getTaskCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    @Override
    public boolean startTask(final int nTaskID, IHttpDownloadListener listener) {
        // Valid ids are never negative, and a null listener is refused because every result is
        // reported through it. A task that fails to start stays registered.
        if (nTaskID < 0 || listener == null) {
            return false;
        }
        HttpDownloadTask task;
        synchronized (tasks) {
            task = tasks.get(nTaskID);
        }
        if (task == null) {
            return false;
        }
        task.listener = listener;
        // The callbacks wait for this assignment before checking the task.
        synchronized (task) {
            task.future = executeTask(nTaskID, task);
        }
        if (task.future == null) {
            return false;
        } else {
            return true;
        }
    }

    private Future<?> executeTask(final int taskId, final HttpDownloadTask task) {
        Future<?> ret;
        AsyncHttpClient httpClient;
        synchronized (this) {
            httpClient = AsyncHttpClient.getDefaultInstance();
        }
        if (task.type == HttpDownloadTask.TYPE_MEMORY) {
            ret = httpClient.executeByteBufferList(task.request, new AsyncHttpClient.DownloadCallback() {
                @Override
                public void onCompleted(Exception error, AsyncHttpResponse response, ByteBufferList buffer) {
                    synchronized (task) {
                        // Drops the result when the task was removed or cancelled, so a removed
                        // task never reaches its listener.
                        if (task.future == null || task.future.isCancelled()) {
                            return;
                        }
                    }
                    long nLength = 0;
                    byte[] data = null;
                    // On error or a missing buffer, the listener gets length 0 and null data.
                    if (error == null && buffer != null) {
                        nLength = buffer.remaining();
                        data = buffer.getAllByteArray();
                    }
                    if (task.listener != null) {
                        task.listener.onComplete(taskId, error, nLength, data);
                        // Clearing the listener stops it from being called a second time.
                        task.listener = null;
                    }
                }
            });
        } else {
            // 下载文档
            AsyncHttpFileDownloader downloader = new AsyncHttpFileDownloader(task.request, task.offset, task.filePath);
            ret = downloader.start(
                new RequestCallback<Long>() {
                    @Override
                    public void onProgress(AsyncHttpResponse response, long downedBytes, long totalBytes) {
                        synchronized (task) {
                            if (task.future == null || task.future.isCancelled()) {
                                return;
                            }
                        }
                        if (task.listener != null) {
                            // downedBytes is the absolute file position, including the start
                            // offset, not just the bytes of this request.
                            task.listener.onProgress(taskId, downedBytes, totalBytes);
                        }
                    }
                    @Override
                    public void onConnect(AsyncHttpResponse response) {
                    }
                    @Override
                    public void onCompleted(Exception error, AsyncHttpResponse response, Long position) {
                        synchronized (task) {
                            if (task.future == null || task.future.isCancelled()) {
                                return;
                            }
                        }
                        if (task.listener != null) {
                            // For file tasks the length argument carries the file position
                            // reached, and the content is null.
                            task.listener.onComplete(taskId, error, position, null);
                            task.listener = null;
                        }
                    }
                });
        }
        return ret;
    }
}
