/*
 * Adds or deletes one favorite album on the server with a token-bearing GET, reports the returned
 * mErrorCode through a listener, and re-sends albums cached in FavoriteAlbumTable. sendBoxRequest
 * builds the URL from the login helper and box id, downloads it with the shared AsyncHttpClient,
 * parses the body into errorCode and posts the listener to the Handler of the constructing thread.
 * syncFavoriteAlbums checks login once, then gives each cached node its own instance so their
 * codes cannot mix, removing a node only when its code matches the service success constant.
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

public class MyBoxListManageRequest {
    // callback
    public RequestCallbackListener callback;
    /**
     * Created along with the object, so the listener runs on the thread that constructed this
     * request.
     */
    private Handler handler = new Handler();
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null)
                callback.onResult(errorCode);
        }
    };

    // response data
    private long errorCode;

    public void setCallback(RequestCallbackListener callback) {
        this.callback = callback;
    }

    /**
     * Uploads every cached album, each request built on the calling thread (which needs a Looper).
     * A cached row is deleted only when the server accepts its own request.
     */
    public void syncFavoriteAlbums(Context context) {
        final FavoriteAlbumTable albumTable = FavoriteAlbumTable.getInstance(context);
        // The cache is read before the login check, and when logged out the rows are left in place
        // for a later sync.
        ArrayList<ShowDataNode> favoriteAlbums = albumTable.getCachedNodes();

        // nothing is uploaded without login, so keep the cache
        if (!LoginHelper.getInstance(context).hasBduss())
            return;

        // upload cached favorite albums; a row leaves the table once its own request succeeds
        for (final ShowDataNode node : favoriteAlbums) {
            MyBoxListManageRequest request = new MyBoxListManageRequest();
            request.setCallback(new RequestCallbackListener() {
                @Override
                public void onResult(long errorCode) {
                    if (Constans.serviceCodeSuccess.equals(String.valueOf(errorCode))) {
                        albumTable.deleteNodes(new ShowDataNode[]{node}, false);
                    }
                }
            });
            request.sendBoxRequest(context, node.boxId, false);
        }
    }

    /**
     * When logged out it returns silently: no request is sent and the listener is never called.
     */
    public void sendBoxRequest(final Context context, String boxId, boolean isCancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);

        // hasn't login
        if (!loginHelper.hasBduss())
            return;

        // format url
        String url = "https://" + Urls.apiHost + "/box/songlist?" + "token=" + loginHelper.getEncodedBduss() + "&bduss=" + loginHelper.getBdussOrDefault()
                + "&boxId=" + boxId;

        // should delete
        if (isCancel)
            url += "&action=del";

        AsyncHttpGet get = new AsyncHttpGet(url);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList l) {
                // A failed download arrives with no buffer, but the listener still runs and
                // reports whatever errorCode already held, 0 on a new instance.
                if (l == null) {
                    handler.post(notifyRunnable);
                    return;
                }

                byte[] buffer = l.getAllByteArray();
                if (buffer == null || buffer.length == 0) {
                    handler.post(notifyRunnable);
                    return;
                }

                try {
                    parseResponse(buffer);
                    // parseResponse catches its own exceptions, so this post runs after every
                    // non-empty body, even an unparseable one.
                    handler.post(notifyRunnable);
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Only mErrorCode is read; on invalid JSON or a missing or non-numeric key the field keeps its
     * earlier value.
     */
    private void parseResponse(byte[] bytes) {
        try {
            String jsonStr = new String(bytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);
            errorCode = jsonObj.getLong("mErrorCode");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface RequestCallbackListener {
        void onResult(long errorCode);
    }
}
