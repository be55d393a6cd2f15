/*
 * Keeps a single shared manager that queues bitmap downloads by URL and hands them to an
 * ImageCacheDownloader, with at most downloader.getThreadCount() downloads running at once.
 * Callers add work through loadBitmap or getOrRequestBitmap. A daemon dispatch thread waits for
 * queued work and for a free slot, then submits requests. A request whose URL is already
 * downloading is parked as a duplicate instead. The internal requestListener frees slots, finishes
 * parked duplicates with the same outcome and wakes the dispatcher. The pendingRequests monitor
 * guards the queue and queuedRequestsByUrl, and the runningRequestsByUrl monitor guards the
 * running and duplicate maps.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.britenia.zanplayer.component.imagecache.ImageCacheRequest.Request;
import com.britenia.zanplayer.component.manager.MemoryWarningManager;
import com.britenia.zanplayer.component.net.APN;
import com.britenia.zanplayer.component.net.NetworkMonitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

@Deprecated
public class ImageCacheManager implements NetworkMonitor.ConnectivityChangeListener,
        MemoryWarningManager.IMemoryWarningListener {
    public static final String THUMBNAIL_MANAGER_TAG = "ThumbnailManager";
    /**
     * Minimum gap between two cache resets triggered from onSuccess.
     */
    private static final int ONE_MINUTE_MS = 60 * 1000;
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls build one
     * manager.
     */
    private static ImageCacheManager instance = null;
    private ImageCacheDownloader downloader = new ImageCacheDownloader();
    /**
     * FIFO queue that is indexed by URL in queuedRequestsByUrl, so each URL has at most one queued
     * entry; both are read and written under the pendingRequests lock.
     */
    private ArrayList<Request> pendingRequests = new ArrayList<Request>();
    private Map<String, Request> queuedRequestsByUrl = new LinkedHashMap<String, Request>();
    /**
     * Its size is compared with downloader.getThreadCount() to bound concurrency, and its monitor
     * is the one the dispatcher waits on for a free slot.
     */
    private Map<String, Request> runningRequestsByUrl = new LinkedHashMap<String, Request>();
    /**
     * Holds at most one parked request per URL; later requests for that URL merge their listeners
     * into it, and it is finished when the running request for that URL succeeds, fails or is
     * cancelled.
     */
    private Map<String, Request> duplicateRequestsByUrl = new LinkedHashMap<String, Request>();
    private boolean keepRunning = true;
    /**
     * Earliest time at which a successful download may trigger resetDownloads.
     */
    private long nextResetTime;
    /**
     * submitRequest attaches this listener to every request, and addDuplicate detaches it from
     * parked duplicates, so only running requests free slots through it.
     */
    private ImageCacheRequestListener requestListener = new ImageCacheRequestListener() {
        @Override
        public void onCancelled(Request request) {
            // This handler leaves runningRequestsByUrl alone; it only finishes the parked
            // duplicate and wakes the dispatcher if a slot is free.
            synchronized (runningRequestsByUrl) {
                Request duplicateRequest = duplicateRequestsByUrl.remove(request
                        .getUrl());
                if (duplicateRequest != null) {
                    duplicateRequest.finish(Request.RESULT_CANCELLED);
                }
                if (runningRequestsByUrl.size() < downloader.getThreadCount()) {
                    runningRequestsByUrl.notify();
                }
            }
        }

        @Override
        public void onFailed(Request request) {
            synchronized (runningRequestsByUrl) {
                // A null result means the request was already removed, for example by
                // cancelRequest, which also drops its duplicate, so nothing is finished twice.
                Request currentRequest = runningRequestsByUrl.remove(request
                        .getUrl());
                if (currentRequest != null) {
                    Request duplicateRequest = duplicateRequestsByUrl
                            .remove(request.getUrl());
                    if (duplicateRequest != null) {
                        duplicateRequest.finish(Request.RESULT_FAILED);
                    }
                    if (runningRequestsByUrl.size() < downloader
                            .getThreadCount()) {
                        runningRequestsByUrl.notify();
                    }
                }
            }
        }

        @Override
        public void onStarted(Request request) {

        }

        @Override
        public void onSuccess(Request request) {
            synchronized (runningRequestsByUrl) {
                Request currentRequest = runningRequestsByUrl.remove(request
                        .getUrl());
                if (currentRequest != null) {
                    Request duplicate = duplicateRequestsByUrl.remove(request
                            .getUrl());
                    if (duplicate != null) {
                        // The duplicate shares the downloaded bitmap, so its merged listeners
                        // receive the image without a second download.
                        duplicate.bitmap = request.bitmap;
                        duplicate.finish(Request.RESULT_SUCCESS);
                    }
                    if (runningRequestsByUrl.size() < downloader
                            .getThreadCount()) {
                        runningRequestsByUrl.notify();
                    }
                    long currentTime = System.currentTimeMillis();
                    // nextResetTime moves to one minute from now, so after a long gap only the
                    // first success resets the cache.
                    if (nextResetTime < currentTime) {
                        nextResetTime = currentTime + ONE_MINUTE_MS;
                        // Example: a success at t=120000 with nextResetTime=100000 moves
                        // nextResetTime to 180000 and clears the cache; successes before 180000
                        // skip the reset.
                        resetDownloads();
                    }
                }
            }
        }

    };

    /**
     * The dispatcher is a daemon so it does not keep the process alive. The first cache reset can
     * happen no sooner than one minute after construction.
     */
    private ImageCacheManager() {
        Thread asyncTaskDispatchThread = new asyncTaskDispatchThread();
        asyncTaskDispatchThread.setDaemon(true);
        asyncTaskDispatchThread.start();

        NetworkMonitor.getInstance().addConnectivityChangeListener(this);
        nextResetTime = System.currentTimeMillis() + ONE_MINUTE_MS;
    }

    public static synchronized ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    /**
     * Each pass waits for queued work, then waits for a free download slot, then drains the queue
     * while slots remain.
     */
    private class asyncTaskDispatchThread extends Thread {
        @Override
        public void run() {
            while (keepRunning) {
                synchronized (pendingRequests) {
                    // The size is re-checked after every wake, so an interrupt or a spurious wake
                    // only loops back to waiting.
                    while (pendingRequests.size() == 0) {
                        try {
                            pendingRequests.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Wait until a download slot is free
                while (true) {
                    synchronized (runningRequestsByUrl) {
                        // notify calls in requestListener wake this wait once a running download
                        // ends and the count drops below the thread count.
                        if (runningRequestsByUrl.size() >= downloader
                                .getThreadCount()) {
                            try {
                                runningRequestsByUrl.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }
                }
                boolean reschedule = false;
                Request request;
                while (true) {
                    // dequeue returns null once the queue is empty and skips requests that have no
                    // caller listener left.
                    request = dequeue();
                    if (request == null) {
                        break;
                    }
                    synchronized (runningRequestsByUrl) {
                        // Re-checked on each iteration because every submit in this loop uses up a
                        // slot.
                        if (runningRequestsByUrl.size() < downloader
                                .getThreadCount()) {
                            Request duplicate = runningRequestsByUrl
                                    .get(request.getUrl());
                            // A request for a URL that is already downloading is parked rather
                            // than fetched twice.
                            if (duplicate == null) {
                                request.setStatus(Request.STATE_ACTIVE);
                                downloader.submit(request);
                                runningRequestsByUrl.put(request.getUrl(),
                                        request);
                            } else {
                                addDuplicate(request);
                            }
                        } else {
                            // No free slot left, the request goes back into the queue
                            reschedule = true;
                            break;
                        }
                    }
                }
                if (reschedule) {
                    // enqueue puts the request back at the end of the queue, or merges it into a
                    // request for the same URL queued meanwhile. The next pass then waits for a
                    // slot again.
                    enqueue(request);
                }
            }
        }
    }

    /**
     * The manager's listener is added first, so a request with one caller listener has a count of
     * 2; a null caller listener is ignored by addListener and leaves a count of 1, which dequeue
     * skips.
     */
    private void submitRequest(String url, int type, ImageCacheRequestListener listener) {
        Request request = new Request(url, type);
        request.addListener(requestListener);
        request.addListener(listener);
        enqueue(request);
    }

    /**
     * Called under the runningRequestsByUrl lock. Removing requestListener keeps a parked
     * request's own completion from removing the running entry for its URL.
     */
    private void addDuplicate(Request request) {
        if (request == null) {
            return;
        }
        request.removeListener(requestListener);
        Request duplicateRequest = duplicateRequestsByUrl.get(request.getUrl());
        if (duplicateRequest != null) {
            duplicateRequest.mergeListeners(request);
        } else {
            duplicateRequestsByUrl.put(request.getUrl(),
                    request);
        }
    }

    private void enqueue(Request request) {
        if (request == null) {
            return;
        }

        synchronized (pendingRequests) {
            Request queuedRequest = queuedRequestsByUrl.get(request.getUrl());
            // A second load for a URL still in the queue adds no entry; its listeners join the
            // queued request.
            if (queuedRequest != null) {
                queuedRequest.mergeListeners(request);
                return;
            }
            pendingRequests.add(request);
            queuedRequestsByUrl.put(request.getUrl(), request);
            // Wakes the dispatcher blocked on pendingRequests.wait.
            pendingRequests.notify();
        }
    }

    private void resetDownloads() {
        downloader.clearCacheAsync();
    }

    private Request dequeue() {
        synchronized (pendingRequests) {
            Request request;
            // Entries are taken from the head. Example: for a queue [A(count 1), B(count 2)], A is
            // removed and skipped, and B is returned.
            while (pendingRequests.size() != 0) {
                request = pendingRequests.get(0);
                pendingRequests.remove(0);
                queuedRequestsByUrl.remove(request.getUrl());
                // Only the manager's own listener is left, so the request is skipped
                if (1 == request.getListenerCount()) {
                    continue;
                }
                return request;
            }
            return null;
        }
    }

    /**
     * Reads only the downloader's cache and starts no download; an empty or null URL yields null.
     */
    public Bitmap getBitmap(String url, int type) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return downloader.getBitmap(url, type);
    }

    public void loadBitmap(String url, int type, ImageCacheRequestListener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        submitRequest(url, type, listener);
    }

    public void putBitmap(Bitmap bitmap, String url, int type) {
        if (bitmap == null || url == null) {
            return;
        }
        downloader.putBitmap(bitmap, url, type);
    }

    public void clearCache() {
        // Calls trimMemory, unlike the per-minute resetDownloads, which calls clearCacheAsync.
        downloader.trimMemory();
    }

    @Override
    public void onConnected(APN arg0) {

    }

    @Override
    public void onDisconnected(APN type) {
        // Disconnects and connectivity changes both pass the current APN to the downloader;
        // onConnected does nothing.
        downloader.onNetworkChanged(type);
    }

    @Override
    public void onConnectivityChanged(APN oldType, APN newType) {
        downloader.onNetworkChanged(newType);
    }

    public void cancelRequests(List<String> urls, int type) {
        if (urls != null) {
            Iterator<String> iterator = urls.iterator();
            while (iterator.hasNext()) {
                String url = iterator.next();
                // Passes the manager's own listener only to get past cancelRequest's null check;
                // requests are cancelled by URL.
                cancelRequest(url, type, requestListener);
            }
        }
    }

    public void cancelRequest(String url, int type, ImageCacheRequestListener listener) {
        // The listener argument is only checked for null; whichever listener is given, the queued
        // or running request for the URL is cancelled.
        if (url == null || listener == null) {
            return;
        }
        synchronized (pendingRequests) {
            // A queued request is marked cancelled and removed from both queue structures without
            // any listener being notified. pendingRequests.remove matches by URL through
            // Request.equals.
            Request request = queuedRequestsByUrl.get(url);
            if (request != null) {
                request.cancelled = true;
                pendingRequests.remove(request);
                queuedRequestsByUrl.remove(url);
            }
        }
        synchronized (runningRequestsByUrl) {
            Request request = runningRequestsByUrl.get(url);
            if (request != null) {
                request.cancelled = true;
                HttpGet httpGet = request.httpGet;
                if (httpGet != null) {
                    // Aborting the HttpGet interrupts a download that is in flight.
                    httpGet.abort();
                }
                runningRequestsByUrl.remove(url);
                // A parked duplicate for this URL is dropped here without being finished.
                duplicateRequestsByUrl.remove(url);
            }
        }
    }

    public boolean isAllCached(List<String> urls, int type) {
        // A null or empty list gives false; otherwise the result is true only when the downloader
        // reports every URL as cached for this type.
        if (urls == null || urls.size() == 0) {
            return false;
        }
        Iterator<String> iterator = urls.iterator();
        while (iterator.hasNext()) {
            String url = iterator.next();
            if (!this.downloader.isCached(url, type)) {
                return false;
            }
        }
        return true;
    }

    public void clearQueues() {
        // Only queued requests are dropped; running downloads and parked duplicates continue.
        synchronized (pendingRequests) {
            pendingRequests.clear();
            queuedRequestsByUrl.clear();
        }
    }

    @Override
    public void onMemoryWarning() {
        downloader.clearMemory();
    }

    /**
     * Downloads the uncached URLs one at a time, from the last missing URL to the first, and
     * reports progress against the whole list. Example: 4 URLs with 1 cached give 3 missing;
     * successes report 50, 75 and then 100. Null or empty input reports RESULT_INVALID_INPUT, and
     * a fully cached list reports RESULT_OK with 100 at once.
     */
    public void downloadThumbnails(final List<String> urls, final int type, final ThumbnailListDownloadListener listener) {
        if (urls == null || urls.size() == 0) {
            if (listener != null) {
                listener.onProgress(ThumbnailListDownloadListener.RESULT_INVALID_INPUT, 0);
            }
            return;
        }
        final ArrayList<String> missingUrls = new ArrayList<String>();
        Iterator<String> iterator = urls.iterator();
        while (iterator.hasNext()) {
            String url = iterator.next();
            if (!this.downloader.isCached(url, type)) {
                missingUrls.add(url);
            }
        }
        if (missingUrls.size() == 0) {
            if (listener != null) {
                listener.onProgress(ThumbnailListDownloadListener.RESULT_OK, 100);
            }
            return;
        }
        // A one-element array, so the anonymous callback can decrement the count shared with this
        // method.
        final int[] remaining = { missingUrls.size() };

        ImageCacheRequestListener listenerDownloadCallback = new ImageCacheRequestListener() {
            private int getProgress() {
                // Cached URLs count as done. Example: 4 URLs and remaining 2 give (4-2)*100/4 =
                // 50.
                return (int) ((urls.size() - remaining[0]) * 100.0 / urls.size());
            }

            @Override
            public void onCancelled(Request request) {
                if (listener != null) {
                    listener.onProgress(ThumbnailListDownloadListener.RESULT_CANCELLED, getProgress());
                }
            }

            @Override
            public void onFailed(Request request) {
                if (listener != null) {
                    listener.onProgress(ThumbnailListDownloadListener.RESULT_FAILED, getProgress());
                }
            }

            @Override
            public void onStarted(Request request) {

            }

            @Override
            public void onSuccess(Request request) {
                if (remaining[0] > 0) {
                    remaining[0]--;
                }
                final Bitmap bitmap;
                int progress;
                if (remaining[0] > 0) {
                    progress = getProgress();
                    // The next URL is at index remaining-1; with 3 missing, after the first
                    // success remaining is 2 and missingUrls[1] is fetched.
                    bitmap = getOrRequestBitmap(missingUrls.get(remaining[0] - 1), type, this);

                } else {
                    progress = 100;
                    bitmap = null;
                }
                if (listener != null) {
                    listener.onProgress(ThumbnailListDownloadListener.RESULT_OK, progress);
                }
                // The next bitmap was already cached, so carry on at once
                if (bitmap != null) {
                    // Re-entering onSuccess advances the count for the bitmap that was already
                    // cached and fetches the one after it.
                    onSuccess(request);
                }
            }
        };

        int progress;
        Bitmap bitmap;
        // The first pass runs synchronously: cached bitmaps are consumed here, and the loop stops
        // at the first uncached URL. That URL's request then drives the rest through the callback.
        do {
            bitmap = getOrRequestBitmap(missingUrls.get(remaining[0] - 1), type, listenerDownloadCallback);
            if (bitmap == null) {
                break;
            }
            if (remaining[0] > 0) {
                remaining[0]--;
            }
            if (remaining[0] > 0) {
                progress = (int) ((urls.size() - remaining[0]) * 100.0 / urls.size());
            } else {
                progress = 100;
            }
            if (listener != null) {
                listener.onProgress(ThumbnailListDownloadListener.RESULT_OK, progress);
            }
        } while (progress < 100);
    }

    /**
     * Returns the cached bitmap, or returns null and queues a download whose result reaches the
     * listener later; an empty URL returns null and queues nothing.
     */
    public Bitmap getOrRequestBitmap(String url, int type, ImageCacheRequestListener listener) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = downloader.getBitmap(url, type);
        if (bitmap == null) {
            submitRequest(url, type, listener);
        }
        return bitmap;
    }
}
