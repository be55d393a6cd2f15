/*
 * Adds a box to the user's server favorites via "/fav/box", or removes it when isCancel is set,
 * and posts the parsed "mErrorCode" to onResult through a Handler bound to the creating thread.
 * syncBoxes replays each cached FavoriteBoxTable row as an add through this same instance. Every
 * response therefore writes the shared errorCode and posts resultRunnable once, and the listener
 * set on this object receives one onResult per request sent.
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
import com.britenia.zanplayer.component.dbmanager.FavoriteBoxTable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * only used to add or cancel to server
 */
public class FavoriteBoxRequest {
    /**
     * Starts at 0 and keeps its previous value when a body is missing or unparsable; the value is
     * read when resultRunnable runs, not when the response arrives.
     */
    private long errorCode;

    public interface RequestCallbackListener {
        public abstract void onResult(long errorCode);
    }

    private Handler handler = new Handler();
    public RequestCallbackListener requestListener;

    public void setRequestListener(RequestCallbackListener requestListener) {
        this.requestListener = requestListener;
    }

    private Runnable resultRunnable = new Runnable() {
        public void run() {
            if (requestListener != null) {
                requestListener.onResult(errorCode);
            }
        }
    };

    private void parseResponse(byte[] data) {
        try {
            String jsonStr = new String(data,"UTF-8");
            JSONObject jsonResponse  = new JSONObject(jsonStr);
            errorCode = jsonResponse.getLong("mErrorCode");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void requestFavoriteBox(Context context, String boxId, boolean isCancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        if (!loginHelper.hasBduss()) {
            // Without a login nothing is sent and no callback is posted.
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("https://");
        stringBuilder.append(Urls.apiHost);
        stringBuilder.append("/fav/box?f=json");

        stringBuilder.append("&token=");
        stringBuilder.append(loginHelper.getEncodedBduss());

        stringBuilder.append("&bduss=");
        stringBuilder.append(loginHelper.getBdussOrDefault());

        stringBuilder.append("&boxId=");
        stringBuilder.append(boxId);

        if (isCancel) {
            stringBuilder.append("&action=cancel");
        }

        AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(stringBuilder.toString()), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList result) {
                // A missing or empty body still posts resultRunnable, carrying the unchanged
                // errorCode.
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
     * Replays every cached favorite box to the server as an add. If the user is logged in and the
     * network is reported connected, the cached rows are deleted right after the requests are
     * queued, before any response. An empty cache sends nothing.
     */
    public void syncBoxes(Context context) {
        FavoriteBoxTable table = FavoriteBoxTable.getInstance(context);
        ArrayList<ShowDataNode> cache = table.getCachedNodes();
        for (ShowDataNode item : cache) {
            // Each add goes through this instance, sharing its listener and errorCode.
            requestFavoriteBox(context, item.boxId, false);
        }
        if (LoginHelper.getInstance(context).hasBduss() && LoginHelper.isNetworkAvailable(context)) {
            // Passing an empty array lets toArray size the result; an empty cache yields an empty
            // array.
            table.deleteNodes(cache.toArray(new ShowDataNode[0]), false);
        }
    }
}
