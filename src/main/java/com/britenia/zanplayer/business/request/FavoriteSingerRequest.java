/*
 * Sends the signed-in user's add or cancel of a favorite singer as one GET request and passes the
 * server's error code to a listener. requestFavorite builds the URL from the login credentials and
 * singer id. The download callback parses the body into errorCode, and errorRunnable then delivers
 * that field through the handler. syncFavoriteSingers sends every cached singer through its own
 * fresh instance. Without a stored login, no request is sent and no listener is called.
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
import com.britenia.zanplayer.component.dbmanager.FavoriteSingerTable;
import com.britenia.zanplayer.config.Constans;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds or cancels a favorite singer on the server. The listener hears the outcome of each
 * completed request through errorRunnable.
 */
public class FavoriteSingerRequest {

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so every
     * listener call runs on that thread and not on the download callback's thread.
     */
    private Handler handler = new Handler();

    public interface RequestCallbackListener {
        void onResult(long errorCode);
    }

    public RequestCallbackListener listener;

    /**
     * Written on the download callback's thread and read by errorRunnable on the handler's thread.
     * It starts at 0 and is never reset, so a missing, empty or unparsable body reports the value
     * left by an earlier request.
     */
    private long errorCode;
    private Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onResult(errorCode);
            }
        }
    };

    /**
     * Stores "mErrorCode" from the JSON response.
     */
    private void parseErrorCode(byte[] _data) {
        // A bad body, a missing key or a non-numeric key is caught and printed here, and errorCode
        // keeps its old value.
        try {
            String jsonStr = new String(_data, "UTF-8");
            JSONObject obj = new JSONObject(jsonStr);
            errorCode = obj.getLong("mErrorCode");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFavorite(final Context context, final String singerId, boolean cancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        // Without a stored credential this returns without posting anything, so a caller waiting
        // on onResult never hears back.
        if (!loginHelper.hasBduss()) {
            return;
        }

        String urlStr = "https://" + Urls.apiHost + "/fav/artist?token=" +
                loginHelper.getEncodedBduss() + "&bduss=" + loginHelper.getBdussOrDefault() +
                "&artistId=" + singerId;

        if (cancel) {
            urlStr += "&action=cancel";
        } else {
            urlStr += "&action=2";
        }
        AsyncHttpGet get = new AsyncHttpGet(urlStr);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                // The callback's exception argument is not read. A null buffer is the only sign of
                // a failed download.
                if (byteBufferList == null) {
                    handler.post(errorRunnable);
                    return;
                }

                byte[] data = byteBufferList.getAllByteArray();
                if (data == null || data.length == 0) {
                    handler.post(errorRunnable);
                    return;
                }

                try {
                    parseErrorCode(data);
                    handler.post(errorRunnable);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void syncFavoriteSingers(Context context) {
        final FavoriteSingerTable singerTable = FavoriteSingerTable.getInstance(context);
        ArrayList<ShowDataNode> nodes = singerTable.getCachedNodes();
        // Sends one request per cached node, each built on this thread (which needs a Looper). A
        // cached row is deleted only when the server accepts its own request.
        for (final ShowDataNode node : nodes) {
            // Each node gets its own instance, which keeps each request's errorCode and listener
            // apart. With one shared instance, a later response could overwrite the code before an
            // earlier runnable reads it.
            FavoriteSingerRequest request = new FavoriteSingerRequest();
            request.setListener(new RequestCallbackListener() {
                @Override
                public void onResult(long errorCode) {
                    // The code is turned into its decimal string before the comparison, so
                    // Constans.serviceCodeSuccess must hold the code in that form.
                    if (Constans.serviceCodeSuccess.equals(String.valueOf(errorCode))) {
                        singerTable.deleteNodes(new ShowDataNode[]{node}, false);
                    }
                }
            });
            request.requestFavorite(context, node.singerId, false);
        }
    }

    public void setListener(RequestCallbackListener listener) {
        this.listener = listener;
    }
}
