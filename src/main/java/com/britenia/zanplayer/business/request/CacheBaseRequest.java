/*
 * Runs JSON requests that consult a local cache, keyed by the MD5 of the URL, before using the
 * network. loadUrl records the URL and key. With caching on, it looks the key up asynchronously,
 * parses any stored JSON through the subclass's parseResponse, and posts cacheRunnable. That
 * runnable reports the cache result and then usually calls fetchFromNetwork. The network path
 * downloads the body, parses it, writes successful responses back to the cache, and posts
 * networkRunnable to report the result. Statuses pass between the callbacks and the runnables
 * through shared fields: 0 means success and -1 means failure.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.component.dbmanager.CgiCacheNode;
import com.britenia.zanplayer.component.dbmanager.CgiCacheTable;
import com.britenia.zanplayer.business.login.model.LoginHelper;

public abstract class CacheBaseRequest {

    private Context context;
    protected String requestUrl;
    /**
     * The MD5 of requestUrl, so the same URL always maps to the same cache row.
     */
    protected String cacheKey;
    private boolean useCache = true;
    private boolean allowNetwork = true;
    private boolean showProgress = true;
    private boolean showTips = true;
    private CgiCacheTable cacheTable;
    /**
     * new Handler() binds to the Looper of the thread that builds the request, so both results are
     * reported on that thread. Building a request on a thread without a Looper throws.
     */
    protected Handler handler = new Handler();
    private int networkStatus = 0;
    private int cacheStatus = 0;

    public Context getContext() {

        return context;
    }

    public CacheBaseRequest(Context c) {

        context = c;
        cacheTable = CgiCacheTable.getInstance(context);
    }

    /**
     * Returns true only when the bytes were fully understood. It runs inside the cache lookup and
     * HTTP completion callbacks, not through the handler.
     */
    protected abstract boolean parseResponse(byte[] data);

    /**
     * Runs on the handler's thread: once with bIsCache true after the cache lookup, and once with
     * it false after the network step.
     */
    protected abstract void onRequestFinished(boolean bIsCache, int errorCode);

    public void loadUrl(String url) {

        requestUrl = url;
        cacheKey = CgiCacheNode.computeMd5(url);

        if (useCache) {
            cacheTable.getNodeAsync(cacheKey, new CgiCacheTable.ICgiCacheTableCallback() {
                @Override
                public void onResult(CgiCacheNode node) {

                    try {
                        // Starts as a miss, so a missing row or a row without JSON reports -1.
                        cacheStatus = -1;

                        if (node != null && node.json != null) {

                            // A cached entry that parseResponse rejects counts as a miss.
                            cacheStatus = parseResponse(node.json.getBytes()) ? 0 : -1;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        cacheStatus = -1;
                    }

                    // Posting moves onRequestFinished off the cache callback and onto the
                    // handler's thread.
                    handler.post(cacheRunnable);
                }
            });
        } else {
            // With caching off, only the network result is reported, so onRequestFinished runs
            // once.
            fetchFromNetwork();
        }
    }

    private Runnable cacheRunnable = new Runnable() {
        @Override
        public void run() {

            onRequestFinished(true, cacheStatus);

            // This reduces to allowNetwork or a cache miss. For example, with allowNetwork false
            // and cacheStatus 0, the cached result is final and no fetch starts. The cache result
            // is always reported before any fetch begins.
            if (allowNetwork || (!allowNetwork && cacheStatus != 0)) {
                fetchFromNetwork();
            }
        }
    };

    private Runnable networkRunnable = new Runnable() {
        @Override
        public void run() {

            onRequestFinished(false, networkStatus);
        }
    };

    /**
     * Relies on requestUrl, which loadUrl sets, so loadUrl must have run first.
     */
    public void fetchFromNetwork() {

        if (!LoginHelper.isNetworkAvailable(context)) {

            // Offline, the failure is reported through the handler without any request and without
            // touching the cache.
            networkStatus = -1;
            handler.post(networkRunnable);
            return;
        }

        AsyncHttpGet request = new AsyncHttpGet(requestUrl);

        AsyncHttpClient.getDefaultInstance().executeByteBufferList(request, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList s) {

                // error
                if (s == null) {
                    networkStatus = -1;
                    handler.post(networkRunnable);
                    return;
                }

                byte[] data = s.getAllByteArray();

                if (data == null || data.length == 0) {
                    networkStatus = -1;
                    handler.post(networkRunnable);
                    return;
                }

                try {
                    String res = new String(data, "UTF-8");

                    // A response that parseResponse rejects is reported as a failure and not
                    // stored.
                    boolean parsed = parseResponse(res.getBytes());

                    if (parsed && useCache) {
                        CgiCacheNode node = new CgiCacheNode();
                        node.json = res;
                        node.md5 = cacheKey;
                        node.url = requestUrl;
                        node.createTime = System.currentTimeMillis();

                        // An existing row for this key is updated in place, and otherwise a new
                        // row is inserted, so each URL keeps at most one entry written here.
                        if (cacheTable.containsMd5(node.md5)) {
                            int[] cols = new int[]{6};
                            cacheTable.updateNodes(new CgiCacheNode[]{node}, cols);
                        } else {
                            cacheTable.insertNodes(new CgiCacheNode[]{node});
                        }
                    }

                    networkStatus = parsed ? 0 : -1;
                } catch (Exception ex) {
                    networkStatus = -1;
                    ex.printStackTrace();
                }

                // Every outcome that reaches this point is reported, whether parsing succeeded,
                // was rejected or threw.
                handler.post(networkRunnable);
            }
        });
    }

    /**
     * Read when the cache result is handled. False limits the network step to cache misses.
     */
    public void setAllowNetwork(boolean bUse) {

        allowNetwork = bUse;
    }

    /**
     * Controls both the cache lookup in loadUrl and the write-back after a successful network
     * parse.
     */
    public void setUseCache(boolean bUseCache) {

        useCache = bUseCache;
    }

    public void setShowProgress(boolean bShow) {

        showProgress = bShow;
    }

    public void setShowTips(boolean bShow) {

        showTips = bShow;
    }
}
