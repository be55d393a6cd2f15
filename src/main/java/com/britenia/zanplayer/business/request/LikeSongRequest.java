/*
 * Sends a like or cancel-like GET for one song to the API host, reports the server's numeric error
 * code through a listener, and replays likes cached in LikeSongTable. The URL is built from the
 * login helper's token values and the song id, then sent with the shared AsyncHttpClient. The body
 * is parsed for mErrorCode, and the listener then runs on the thread that built the instance,
 * through its Handler. syncLikeSongs makes one fresh instance per cached song and deletes a row
 * only when that song's code matches the service success constant.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.component.dbmanager.LikeSongTable;
import com.britenia.zanplayer.config.Constans;

import java.util.ArrayList;

import org.json.JSONObject;

public class LikeSongRequest {
    // callback
    public RequestCallbackListener callback;
    /**
     * Bound to the Looper of the thread that constructs this object, so each callback is delivered
     * there rather than on the HTTP thread.
     */
    private Handler handler = new Handler();
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null)
                callback.onResult(errorCode);
        }
    };

    /**
     * Keeps its previous value, 0 for a new instance, when the response has no body or the JSON
     * has no readable mErrorCode.
     */
    private long errorCode;

    public void setCallback(RequestCallbackListener callback) {
        this.callback = callback;
    }

    /**
     * When logged out it returns before any request, so no callback is ever made and a caller
     * waiting on one hears nothing.
     */
    public void sendLikeRequest(final Context context, String songId, boolean isCancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);

        // hasn't login
        if (!loginHelper.hasBduss())
            return;

        // format url
        String url = "https://" + Urls.apiHost + "/show/song?f=json&token=" + loginHelper.getEncodedBduss() + "&bduss=" + loginHelper.getBdussOrDefault()
                + "&songId=" + songId;

        // should cancel
        if (isCancel)
            url += "&action=cancel";

        AsyncHttpGet get = new AsyncHttpGet(url);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList l) {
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
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
                // Posted whether parsing worked or not, so the listener hears exactly once per
                // completed download.
                handler.post(notifyRunnable);
            }
        });
    }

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

    /**
     * Sends one like request per cached song, each built on this thread (which needs a Looper); a
     * song leaves the table only when the server accepts its own request, so a song not sent,
     * refused or lost on the way stays cached.
     */
    public void syncLikeSongs(Context context) {
        final LikeSongTable likeSongTable = LikeSongTable.getInstance(context);
        ArrayList<PlayerTask> songs = likeSongTable.getCachedSongs();

        // request like song
        for (final PlayerTask song : songs) {
            LikeSongRequest request = new LikeSongRequest();
            request.setCallback(new RequestCallbackListener() {
                @Override
                public void onResult(long errorCode) {
                    // The code is turned into its decimal text before comparing, so the success
                    // constant must be written in that exact form to match.
                    if (Constans.serviceCodeSuccess.equals(String.valueOf(errorCode))) {
                        likeSongTable.deleteSongs(new PlayerTask[]{song}, false);
                    }
                }
            });
            request.sendLikeRequest(context, song.mSongId, false);
        }
    }

    public interface RequestCallbackListener {
        void onResult(long errorCode);
    }
}
