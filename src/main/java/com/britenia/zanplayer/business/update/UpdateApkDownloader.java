/*
 * Downloads an update APK with OkHttp into a temporary file, renames it to the final APK name and
 * checks its MD5 against the value the server sent. asyncDownloadApk first looks for an APK
 * already on disk whose MD5 matches and, if found, reports success at once. Otherwise it deletes
 * any leftovers, sets the singleton's state to Downloading and enqueues a request. The request's
 * callback streams the body to disk and reports progress at most about once a second. The callback
 * then sets the shared state to Completed or Error before notifying the listener, and a new
 * download is accepted only from Idle, Canceled, Completed or Error.
 */
package com.britenia.zanplayer.business.update;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.britenia.zanplayer.Storage;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * APK下载器
 */

public class UpdateApkDownloader {
    private static final String TAG = "UpdateApkDownloader";

    /**
     * Callbacks arrive on an OkHttp dispatcher thread while a request is in flight, but on the
     * caller's thread when a matching APK already exists or the state rejects the call; error
     * codes are negative constants passed to onDownloadFailed.
     */
    public interface UpdateAPKDownloadListener {
        int ERROR_DOWNLOAD_FAILED = -1;
        int ERROR_INVALID_STATE = -2;
        int ERROR_UNKNOWN = -3;

        void onDownloadSuccess(File apkFile);

        void onDownloadFailed(Throwable error, int errorCode);

        void onDownloadProgress(double progress);
    }

    /**
     * Per-request OkHttp callback that writes into destFile starting at the file's current length,
     * so an existing partial file is appended to rather than overwritten.
     */
    class APKFileDownloadCallback implements Callback {
        /**
         * Checked before every read and again after the loop; when true the loop stops and neither
         * success nor failure is reported, only a pause log line.
         */
        private boolean canceled = false;
        private UpdateAPKDownloadListener listener;
        private File destFile; // 目标文件
        private String expectedMd5; // 服务端下发的apk md5
        /**
         * Starts at construction time, so the first progress report comes no sooner than
         * DB_WRITE_INTERVAL milliseconds after the callback is built.
         */
        private long lastProgressTime;
        private long startTime;

        public APKFileDownloadCallback(UpdateAPKDownloadListener listener,
                                       File destApkTmpFile) {
            this.listener = listener;
            this.lastProgressTime = System.currentTimeMillis();
            this.destFile = destApkTmpFile;
        }

        /**
         * Covers failures with no HTTP response: marks the shared state Error so asyncDownloadApk
         * will accept a retry, then reports ERROR_DOWNLOAD_FAILED with the exception.
         */
        @Override
        public void onFailure(@NonNull Call call, @NonNull final IOException e) {
            LogUtil.logException(e);
            LogUtil.info("Download Failed!"
                    + "File path:" + destFile.getAbsolutePath() + "," + "status code:");
            mCurrentState = DownloadState.Error;
            listener.onDownloadFailed(e, UpdateAPKDownloadListener.ERROR_DOWNLOAD_FAILED);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            // Non-2xx responses and missing bodies fail at once; the response is closed here
            // because the try-with-resources below, which would otherwise close the body stream,
            // is never reached.
            if (!response.isSuccessful() || response.body() == null) {
                mCurrentState = DownloadState.Error;
                listener.onDownloadFailed(new IOException("Unexpected HTTP " + response.code()),
                        UpdateAPKDownloadListener.ERROR_DOWNLOAD_FAILED);
                response.close();
                return;
            }

            // Resume offset is the number of bytes already in the temp file; asyncDownloadApk
            // deletes the temp file first, so this is normally 0 and writing starts at the
            // beginning.
            long current = destFile.length();

            ResponseBody body = response.body();
            // contentLength() is -1 when the server sends no length; progress is then never
            // reported and success is accepted as soon as the stream ends.
            final long total = body.contentLength();
            IOException exception = null;
            try (InputStream in = body.byteStream();
                 RandomAccessFile file = new RandomAccessFile(destFile, "rw")) {
                file.seek(current);
                byte[] buf = new byte[2048];
                int len;
                while (!canceled && (len = in.read(buf)) != -1) {
                    file.write(buf, 0, len);
                    current += len;
                    // Example: with total 10,000,000, current 2,500,000 and at least 1000 ms since
                    // the last report, progress 0.25 is sent; Math.min caps the value at 1.0 if
                    // more bytes arrive than announced.
                    if (total > 0
                            && System.currentTimeMillis() - lastProgressTime
                            >= DB_WRITE_INTERVAL) {
                        lastProgressTime = System.currentTimeMillis();
                        double progress = Math.min(1.0, (double) current / total);
                        listener.onDownloadProgress(progress);
                    }
                }

                // Success needs an end of stream without cancellation and either an unknown length
                // (total < 0) or current reaching total.
                if (!canceled && (total < 0 || current >= total)) {
                    LogUtil.info("Download Success!"
                            + "File path:" + destFile.getAbsolutePath());
                    mCurrentState = DownloadState.Completed;

                    String parentPath = destFile.getParent();
                    String apkFileName = destFile.getName();
                    // replaceFirst treats the suffix as a regular expression and replaces its
                    // first match, so for example update.tmp becomes update.apk in the same
                    // directory.
                    apkFileName = apkFileName.replaceFirst(DEFAULT_APK_TMP_SUFFIX, APK_FILE_SUFFIX);
                    File newFile = new File(parentPath, apkFileName);
                    if (destFile.renameTo(newFile)) {
                        // A null expected MD5 skips the check; on mismatch the renamed APK is
                        // deleted so a later call downloads again instead of reusing a bad file.
                        if (expectedMd5 == null || expectedMd5.equals(Storage.getFileMd5(newFile))) {
                            listener.onDownloadSuccess(newFile);
                        } else {
                            LogUtil.error("apk md5 mismatch!");
                            mCurrentState = DownloadState.Error;
                            newFile.delete();
                            listener.onDownloadFailed(new IOException("APK md5 mismatch"),
                                    UpdateAPKDownloadListener.ERROR_DOWNLOAD_FAILED);
                        }
                    } else {
                        LogUtil.error("rename to apk file failed!");
                        // The error argument is null here, so listeners must accept a null
                        // Throwable with ERROR_DOWNLOAD_FAILED.
                        listener.onDownloadFailed(null, UpdateAPKDownloadListener.ERROR_DOWNLOAD_FAILED);
                    }
                } else if (canceled) {
                    LogUtil.info("Download paused.");
                }
            } catch (IOException e) {
                // Read and write failures are held and reported only after try-with-resources has
                // closed both the input stream and the file.
                exception = e;
            }

            if (exception != null) {
                LogUtil.error("Download error. " + exception.getMessage());
                mCurrentState = DownloadState.Error;
                listener.onDownloadFailed(exception, UpdateAPKDownloadListener.ERROR_DOWNLOAD_FAILED);
            }
        }
    }

    /**
     * asyncDownloadApk starts a download only from Idle, Canceled, Completed or Error; while the
     * state is Downloading, every new request is rejected.
     */
    private enum DownloadState {
        Idle,
        Prepared,
        Downloading,
        Canceling,
        Canceled,
        Completed,
        Error
    }

    private static final String DEFAULT_APK_TMP_SUFFIX = ".tmp";
    private static final String APK_FILE_SUFFIX = ".apk";
    /**
     * Minimum number of milliseconds between two progress callbacks.
     */
    private static final int DB_WRITE_INTERVAL = 1000;

    /**
     * Created lazily in the synchronized getInstance, so mCurrentState is shared by every caller
     * of the downloader.
     */
    private static UpdateApkDownloader mInstance = null;
    private Executor mExecutor = Executors.newSingleThreadExecutor();
    private DownloadState mCurrentState = DownloadState.Idle;

    private UpdateApkDownloader() {

    }

    public static synchronized UpdateApkDownloader getInstance() {
        if (mInstance == null) {
            mInstance = new UpdateApkDownloader();
        }
        return mInstance;
    }

    /**
     * 异步下载apk并计算文件md5,在计算前首先检查文件是否存在
     */
    public void asyncDownloadApk(final Context context,
                                 final String url, String apkFileName, // 带.apk后缀时去掉后缀
                                 final String remoteApkMd5,
                                 final UpdateAPKDownloadListener listener) {
        // State gate: a call made in any other state is rejected with ERROR_INVALID_STATE and no
        // request is made.
        if (mCurrentState.equals(DownloadState.Idle)
                || mCurrentState.equals(DownloadState.Canceled)
                || mCurrentState.equals(DownloadState.Completed)
                || mCurrentState.equals(DownloadState.Error)) {

            // Cuts the name at the first .apk, so app_2.apk becomes app_2; an index of 0, a name
            // starting with .apk, leaves the name unchanged.
            int apkFileIndex = apkFileName.indexOf(APK_FILE_SUFFIX);
            if (apkFileIndex > 0) {
                apkFileName = apkFileName.substring(0, apkFileIndex);
            }

            File desFile = Storage.getApkFile(context, apkFileName);

            // 如果已经存在apk，直接进行md5校验
            if (desFile.exists()) {
                // A matching MD5 counts as already downloaded; any other value, including a null
                // remote MD5, deletes the file so it is downloaded again.
                String md5 = Storage.getFileMd5(desFile);
                if (md5.equals(remoteApkMd5)) {
                    Log.i(TAG, "Well,it has been downloaded before!");
                    mCurrentState = DownloadState.Completed;
                    listener.onDownloadSuccess(desFile);
                    return;
                } else {
                    try {
                        desFile.delete();
                    } catch (Exception e) {
                    }
                }
            }

            // 创建下载文件连接
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder().url(url);
            // desFile.exists() is false here unless the delete above failed; the result is passed
            // to Storage.getApkTmpFile.
            File destApkTmpFile = Storage.getApkTmpFile(context, apkFileName, desFile.exists());
            // 百分之百下载，从头开始，删除之前的残余文件
            if (destApkTmpFile.exists()) {
                try {
                    destApkTmpFile.delete();
                } catch (Exception e) {
                }
            }

            // The state changes to Downloading before the call is enqueued, so a second call made
            // while this request is in flight is rejected by the gate above.
            mCurrentState = DownloadState.Downloading;
            APKFileDownloadCallback downloadCallback = new APKFileDownloadCallback(listener,
                    destApkTmpFile);
            // expectedMd5 is set after construction but before enqueue, so the callback already
            // holds it when the response body arrives.
            downloadCallback.expectedMd5 = remoteApkMd5;
            client.newCall(builder.build()).enqueue(downloadCallback);
        } else {
            LogUtil.warn("Can't not download apk!"
                    + "Current state:" + mCurrentState.name());
            listener.onDownloadFailed(null, UpdateAPKDownloadListener.ERROR_INVALID_STATE);
        }
    }

    private long getDownloadedBytesNum(File apkTmpFile) {
        long length = 0;
        return length;
    }

}
