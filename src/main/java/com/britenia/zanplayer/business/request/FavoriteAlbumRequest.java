/*
 * Adds an album to the logged-in user's server-side favorites, or removes it when isCancel is set,
 * and replays locally cached favorites. requestFavoriteAlbum sends a GET with the credentials and
 * album id. On completion it stores the server's "mErrorCode" in a field and posts resultRunnable,
 * which hands that code to onResult on the creating thread. syncAlbums runs one such request per
 * row of FavoriteAlbumTable and deletes a row once its own result matches the service success
 * code.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.component.dbmanager.FavoriteAlbumTable;
import com.britenia.zanplayer.config.Constans;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * only used to add or cancel to server
 */
public class FavoriteAlbumRequest {
    /**
     * Starts at 0 and keeps its previous value when the body is missing or unparsable, so onResult
     * then reports 0 or the last code parsed.
     */
    private long mErrorCode;

    public interface RequestCallbackListener {
        public abstract void onResult(long mErrorCode);
    }

    /**
     * Bound to the Looper of the constructing thread; onResult runs there.
     */
    private Handler handler = new Handler();
    public FavoriteAlbumRequest.RequestCallbackListener requestListener;

    public void setRequestListener(FavoriteAlbumRequest.RequestCallbackListener requestListener) {
        this.requestListener = requestListener;
    }

    private Runnable resultRunnable = new Runnable() {
        public void run() {
            if (requestListener != null) {
                requestListener.onResult(mErrorCode);
            }
        }
    };

    private void parseResponse(byte[] data) {
        try {
            String jsonStr = new String(data,"UTF-8");
            JSONObject jsonResponse  = new JSONObject(jsonStr);
            // getLong throws on a missing or non-numeric key; the catch leaves mErrorCode
            // unchanged.
            mErrorCode = jsonResponse.getLong("mErrorCode");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void requestFavoriteAlbum(Context context, String albumId, boolean isCancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        // Without a login no request is sent and nothing is posted, so the listener is never
        // called.
        if (!loginHelper.hasBduss()) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("https://");
        stringBuilder.append(Urls.apiHost);
        stringBuilder.append("/fav/album?f=json");

        stringBuilder.append("&token=");
        stringBuilder.append(loginHelper.getEncodedBduss());

        stringBuilder.append("&bduss=");
        stringBuilder.append(loginHelper.getBdussOrDefault());

        stringBuilder.append("&albumId=");
        stringBuilder.append(albumId);

        // An add carries no action parameter; only a cancel appends action=cancel.
        if (isCancel) {
            stringBuilder.append("&action=cancel");
        }

        AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(stringBuilder.toString()), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList result) {
                // Once a request is sent, every outcome (no body, empty body, parsed or not) posts
                // resultRunnable exactly once.
                if (result == null) {
                    handler.post(resultRunnable);
                    return;
                }
                byte[] finalResult = result.getAllByteArray();
                if (finalResult == null || finalResult.length == 0) {
                    handler.post(resultRunnable);
                    return;
                }
                try {
                    parseResponse(finalResult);
                } catch (Exception e1){
                    e1.printStackTrace();
                }
                handler.post(resultRunnable);

            }
        });
    }

    /**
     * Replays every album in the local favorite cache to the server as an add, each request built
     * on the calling thread (which needs a Looper). A cache row is deleted only when the server
     * accepts its own request. An empty cache sends nothing.
     */
    public void syncAlbums(Context context) {
        final FavoriteAlbumTable table = FavoriteAlbumTable.getInstance(context);
        ArrayList<ShowDataNode> cache = table.getCachedNodes();
        for (final ShowDataNode item : cache) {
            // A separate instance per item gives each callback its own mErrorCode and listener, so
            // each response decides only its own row.
            FavoriteAlbumRequest request = new FavoriteAlbumRequest();
            request.setRequestListener(new RequestCallbackListener() {
                public void onResult(long mErrorCode) {
                    // The long code is turned into its decimal string (for example -1 becomes
                    // "-1") before it is compared with the success constant.
                    if (Constans.serviceCodeSuccess.equals(String.valueOf(mErrorCode))) {
                        table.deleteNodes(new ShowDataNode[]{item}, false);
                    }
                }
            });
            // When no login is stored this returns without sending, no callback fires, and the row
            // stays in the cache.
            request.requestFavoriteAlbum(context, item.albumId, false);
        }
    }
}
