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

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * only used to add or cancel to server
 */
public class FavoriteAlbumRequest {
    /**
     * Starts at 0 and keeps the last parsed value; a failed parse or an empty response leaves the
     * previous code in place.
     */
    private long mErrorCode;

    public interface RequestCallbackListener {
        public abstract void onResult(long mErrorCode);
    }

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
            mErrorCode = jsonResponse.getLong("mErrorCode");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds the album to the server favorites, or removes it when isCancel is true.
     */
    public void requestFavoriteAlbum(Context context, String albumId, boolean isCancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        // Returns silently when not logged in; no callback is posted.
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

        // Without the action parameter the request is an add.
        if (isCancel) {
            stringBuilder.append("&action=cancel");
        }

        AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(stringBuilder.toString()), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList result) {
                // A missing or empty body still notifies the listener, with whatever mErrorCode
                // already holds.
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
     * Replays every album in the local favorite cache to the server as an add. If logged in and the
     * network is reported connected, the cache rows are deleted as soon as the requests are queued, without
     * waiting for responses. An empty cache sends nothing.
     */
    public void syncAlbums(Context context) {
        FavoriteAlbumTable table = FavoriteAlbumTable.getInstance(context);
        ArrayList<ShowDataNode> cache = table.getCachedNodes();
        for (ShowDataNode item : cache) {
            requestFavoriteAlbum(context, item.albumId, false);
        }
        if (LoginHelper.getInstance(context).hasBduss() && LoginHelper.isNetworkAvailable(context)) {
            table.deleteNodes(cache.toArray(new ShowDataNode[0]), false);
        }
    }
}
