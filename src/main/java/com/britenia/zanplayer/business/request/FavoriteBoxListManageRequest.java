/*
 * Sends a change for a box's song list to "/box/songlist" with the login credentials and box id,
 * adding action=del when isCancel is set. When the response arrives, the server's "mErrorCode" is
 * stored and posted through a Handler to onResult on the creating thread. syncAlbums reads every
 * row of the favorite album cache and sends each row's albumId as the box id through its own
 * instance. It deletes a row when that row's code matches the success constant.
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

public class FavoriteBoxListManageRequest {

    /**
     * Starts at 0 and is left unchanged when the body is missing or does not parse, so onResult
     * then reports 0 or the last parsed code.
     */
    private long errorCode;

    public interface RequestCallbackListener {
        public abstract void onResult(long errorCode);
    }

    /**
     * Bound to the Looper of the constructing thread, which is where onResult runs.
     */
    private Handler handler = new Handler();
    public FavoriteBoxListManageRequest.RequestCallbackListener requestListener;

    public void setRequestListener(FavoriteBoxListManageRequest.RequestCallbackListener requestListener) {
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

    public void requestBoxSongListChange(Context context, String boxId, boolean isCancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        // Without a login nothing is sent and no callback is posted.
        if (!loginHelper.hasBduss()) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("https://");
        stringBuilder.append(Urls.apiHost);
        stringBuilder.append("/box/songlist");

        stringBuilder.append("?token=");
        stringBuilder.append(loginHelper.getEncodedBduss());

        stringBuilder.append("&bduss=");
        stringBuilder.append(loginHelper.getBdussOrDefault());

        stringBuilder.append("&boxId=");
        stringBuilder.append(boxId);

        if (isCancel) {
            stringBuilder.append("&action=del");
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
     * Sends an add for every row of the favorite album cache, each request built on the calling
     * thread (which needs a Looper). A row is deleted only when the server accepts its own request.
     */
    public void syncAlbums(Context context) {
        final FavoriteAlbumTable table = FavoriteAlbumTable.getInstance(context);
        ArrayList<ShowDataNode> cache = table.getCachedNodes();
        for (final ShowDataNode item : cache) {
            // One instance per row keeps each response's errorCode and listener apart, so only the
            // matching row can be deleted.
            FavoriteBoxListManageRequest request = new FavoriteBoxListManageRequest();
            request.setRequestListener(new RequestCallbackListener() {
                public void onResult(long errorCode) {
                    if (Constans.serviceCodeSuccess.equals(String.valueOf(errorCode))) {
                        table.deleteNodes(new ShowDataNode[]{item}, false);
                    }
                }
            });
            // The row's albumId is passed where the method expects a box id.
            request.requestBoxSongListChange(context, item.albumId, false);
        }
    }
}
