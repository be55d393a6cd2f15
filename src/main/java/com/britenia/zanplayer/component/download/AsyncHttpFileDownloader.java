/*
 * Downloads one HTTP response body into a file starting at a byte offset. start hands the request
 * and connectCallback to the shared AsyncHttpClient. On connect, an error status ends the run;
 * otherwise the file is opened at startOffset and each arriving buffer is written through a 128 KB
 * buffered stream while progress is reported. When the response ends, the streams are closed and
 * the final position is reported together with any write error or connection error. The callback
 * is told onConnect first, then onProgress, then onCompleted.
 */
package com.britenia.zanplayer.component.download;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.HttpUtil;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.callback.RequestCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class AsyncHttpFileDownloader {
    /**
     * Public and mutable, and read only by the URL constructor, so a change affects downloaders
     * built after it.
     */
    public static int TIMEOUT_MS = 3000;

    private AsyncHttpRequest request;
    private RequestCallback<Long> callback;
    private long startOffset;
    /**
     * Absolute file offset reached so far, starting at startOffset; it is the value given to
     * progress and completion.
     */
    private long position;
    private File targetFile;
    /**
     * First exception from writing data, kept so that the end callback reports it in place of the
     * connection's own result.
     */
    private Exception writeError;

    /**
     * The request is used as given; unlike the URL constructor, no timeout is set here.
     */
    public AsyncHttpFileDownloader(AsyncHttpRequest request, long startOffset, String filePath) {
        this.request = request;
        this.startOffset = startOffset;
        this.position = startOffset;
        this.targetFile = new File(filePath);
        // Creates missing parent directories so that opening the RandomAccessFile later does not
        // fail for that reason.
        this.targetFile.getParentFile().mkdirs();
    }

    public AsyncHttpFileDownloader(String url, long startOffset, String filePath) {
        request = new AsyncHttpGet(url);
        request.setTimeout(TIMEOUT_MS);
        this.startOffset = startOffset;
        this.position = startOffset;
        this.targetFile = new File(filePath);
        this.targetFile.getParentFile().mkdirs();
    }

    private HttpConnectCallback connectCallback = new HttpConnectCallback() {
        @Override
        public void onConnectCompleted(final Exception error, final AsyncHttpResponse response) {
            if (error != null) {
                // No bytes have been written yet, so position is still startOffset here.
                notifyFailure(error, response, position);
                return;
            } else if (response.code() >= 400) {
                // An error status carries an error page, not the file: nothing is written.
                response.close();
                notifyFailure(new IOException("Unexpected HTTP " + response.code()), response, position);
                return;
            } else {
                // The callback hears of the connection only after the status check has passed.
                notifyConnected(response);
            }

            RandomAccessFile randomOutputStream = null;
            final BufferedOutputStream bufferedOutput;
            try {
                randomOutputStream = new RandomAccessFile(targetFile, "rw");
                // Writing begins at startOffset, so bytes already in the file before that offset
                // are left in place.
                randomOutputStream.seek(startOffset);
                RandomAccesFileOutputStream outputStream = new RandomAccesFileOutputStream(randomOutputStream, startOffset);
                bufferedOutput = new BufferedOutputStream(outputStream, 128 * 1024);
            } catch (Exception e) {
                e.printStackTrace();
                if (randomOutputStream != null) {
                    try {
                        randomOutputStream.close();
                    } catch (Exception ee) {
                    }
                }
                // A failure to open the file is reported through the same completion path as
                // network errors, with position still at startOffset.
                notifyFailure(e, response, position);
                return;
            }
            final RandomAccessFile raf = randomOutputStream;
            final long bodyLength = HttpUtil.contentLength(response.headers());
            // Expected total file size is the offset plus the body length: offset 1000 and
            // Content-Length 5000 give 6000. A negative length is passed on as is rather than
            // added to the offset.
            final long contentLength = bodyLength < 0 ? bodyLength : startOffset + bodyLength;

            // 接收数据的回调，写入文件
            response.setDataCallback(new DataCallback() {
                @Override
                public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                    try {
                        while (bb.size() > 0) {
                            ByteBuffer bytes = bb.remove();
                            // Writes the buffer's remaining bytes straight from its backing array,
                            // starting at arrayOffset plus position.
                            bufferedOutput.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining());
                            // 销毁byte
                            ByteBufferList.reclaim(bytes);

                            // Position is read from the file pointer rather than summed from
                            // buffer sizes.
                            position = raf.getFilePointer();
                            notifyProgress(response, position, contentLength);
                        }
                    } catch (Exception e) {
                        writeError = e;
                        try {
                            bufferedOutput.close();
                        } catch (Exception ee) {
                        }

                        try {
                            position = raf.getFilePointer();
                            raf.close();
                        } catch (Exception ee) {
                        }

                        // 发生异常，直接关闭链接
                        response.close();
                    } finally {
                        // 销毁bb
                        bb.recycle();
                    }
                }
            });
            // 连接结束时的回调
            response.setEndCallback(new CompletedCallback() {
                @Override
                public void onCompleted(Exception ex) {
                    try {
                        // Closing the buffered stream flushes any bytes it still holds, which must
                        // happen before the final file pointer is read below.
                        bufferedOutput.close();
                    } catch (Exception ee) {
                    }

                    try {
                        // This final position is what completion reports, so a caller can resume
                        // from it.
                        position = raf.getFilePointer();
                        raf.close();
                    } catch (Exception ee) {
                    }

                    // 下载结束，通知结果
                    notifyFailure(writeError != null ? writeError : ex, response, position);
                }
            });
        }
    };

    /**
     * Also reports successful ends: the end callback passes a null error when the response
     * finished normally and no write failed.
     */
    private void notifyFailure(Exception error, AsyncHttpResponse response, long fileOffset) {
        if (null != callback) {
            callback.onCompleted(error, response, fileOffset);
        }
    }

    private void notifyConnected(AsyncHttpResponse response) {
        if (null != callback) {
            callback.onConnect(response);
        }
    }

    private void notifyProgress(AsyncHttpResponse response, long downedBytes, long totalBytes) {
        if (null != callback) {
            callback.onProgress(response, downedBytes, totalBytes);
        }
    }

    /**
     * Once a non-null callback is stored, later calls return null and send nothing.
     */
    public Future<AsyncHttpResponse> start(RequestCallback<Long> callback) {
        if (null != this.callback) {
            return null;
        }

        this.callback = callback;
        return AsyncHttpClient.getDefaultInstance().execute(request, connectCallback);
    }
}
