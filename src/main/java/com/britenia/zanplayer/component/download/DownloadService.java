/*
 * Android service that owns an HttpDownloadManager and gives bound clients a binder that forwards
 * every manager call to it. The manager is created in onCreate, and onDestroy cancels all of its
 * tasks. onStartCommand records the latest start id and sets the static started flag. When a
 * removal leaves no tasks, the service asks to stop itself with that id.
 */
package com.britenia.zanplayer.component.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.utils.log.LogUtil;

public class DownloadService extends Service {
    /**
     * Static so other components can check it without binding; it is true from onStartCommand
     * until onDestroy.
     */
    private static boolean serviceStarted = false;

    public static boolean isStarted() {
        return serviceStarted;
    }

    public static void setStarted(boolean serviceStarted) {
        DownloadService.serviceStarted = serviceStarted;
    }

    public static final String EXTRA_BINDER_TYPE = "extra_binder_type";
    public static final int BINDER_TYPE_HTTP = 0;
    public static final int BINDER_TYPE_LOCAL = 1;

    /**
     * Passed to stopSelf, which stops the service only if no later start request has arrived since
     * this id.
     */
    private int lastStartId;
    private HttpDownloadBinder binder;
    private IHttpDownloadManager downloadManager;

    public class HttpDownloadBinder extends Binder implements IHttpDownloadManager {
        @Override
        public int addFileTask(AsyncHttpRequest request, String strFilename) {
            return downloadManager.addFileTask(request, strFilename);
        }

        @Override
        public int addMemoryTask(AsyncHttpRequest request) {
            return downloadManager.addMemoryTask(request);
        }

        @Override
        public boolean removeTask(int nTaskID) {
            boolean ret = downloadManager.removeTask(nTaskID);
            // With no tasks left, nothing is downloading, so the service stops itself; a pending
            // start request keeps it alive.
            if (downloadManager.getTaskCount() == 0) {
                stopSelf(lastStartId);
                LogUtil.d("", "Service-->removeTask.stopSelf");
            }
            return ret;
        }

        @Override
        public void removeAllTasks() {
            downloadManager.removeAllTasks();
            stopSelf(lastStartId);
            LogUtil.d("", "Service-->removeAllTask.stopSelf");
        }

        @Override
        public int getTaskCount() {
            return downloadManager.getTaskCount();
        }

        @Override
        public boolean startTask(int nTaskID, IHttpDownloadListener listener) {
            return downloadManager.startTask(nTaskID, listener);
        }

        @Override
        public int addFileTaskWithOffset(AsyncHttpRequest request, String strFilename, long lOffset) {
            return downloadManager.addFileTaskWithOffset(request, strFilename, lOffset);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d("", "Service-->onBind");
        if (intent == null) {
            return null;
        }
        // Binding without the extra yields -1, so only BINDER_TYPE_HTTP gets a binder;
        // BINDER_TYPE_LOCAL and any other value get null.
        int type = intent.getIntExtra(EXTRA_BINDER_TYPE, -1);
        if (type == BINDER_TYPE_HTTP) {
            binder = new HttpDownloadBinder();
            return binder;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate() {
        LogUtil.d("", "Service-->onCreate");
        super.onCreate();
        downloadManager = new HttpDownloadManager();
    }

    @Override
    public void onDestroy() {
        LogUtil.d("", "Service-->onDestroy");
        setStarted(false);
        super.onDestroy();
        // Cancels outstanding requests before the manager reference is dropped.
        downloadManager.removeAllTasks();
        downloadManager = null;
        binder = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("", "Service-->onStartCommand");
        setStarted(true);
        lastStartId = startId;
        DownloadModel.onServiceStarted(getApplicationContext());
        // START_STICKY asks the system to recreate the service if it is killed; DownloadModel is
        // notified on each start request.
        return START_STICKY;
    }
}
