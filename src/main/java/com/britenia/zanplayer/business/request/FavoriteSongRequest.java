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
import com.britenia.zanplayer.component.dbmanager.FavoriteSongTable;
import com.britenia.zanplayer.config.Constans;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds or cancels a favorite song on the server. The listener hears the parsed error code, or -1
 * for a missing, empty or unreadable response body.
 */
public class FavoriteSongRequest {

    /**
     * Binds to the constructing thread's Looper; construct this object on a thread that has one.
     */
    private Handler handler = new Handler();

    public interface RequestCallbackListener {
        void onResult(long errorCode);
    }

    public RequestCallbackListener listener;

    private long errorCode;
    /**
     * Reports errorCode as it stands when it runs: the parsed code, or -1 on failure.
     */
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
        // Any decoding or JSON failure leaves errorCode unchanged.
        try {
            String jsonStr = new String(_data, "UTF-8");
            JSONObject obj = new JSONObject(jsonStr);
            errorCode = obj.getLong("mErrorCode");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFavorite(final Context context, final String songId, boolean cancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        // Without a bduss nothing is sent and no callback fires.
        if (!loginHelper.hasBduss()) {
            return;
        }

        String urlStr = "https://" + Urls.apiHost + "/fav/song?f=json&token=" +
                loginHelper.getEncodedBduss() + "&bduss=" + loginHelper.getBdussOrDefault() +
                "&songId=" + songId;

        // Only cancelling adds an action parameter; adding a song sends none.
        if (cancel) {
            urlStr += "&action=cancel";
        }
        AsyncHttpGet get = new AsyncHttpGet(urlStr);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                if (byteBufferList == null) {
                    errorCode = -1;
                    handler.post(errorRunnable);
                    return;
                }

                byte[] data = byteBufferList.getAllByteArray();
                if (data == null || data.length == 0) {
                    errorCode = -1;
                    handler.post(errorRunnable);
                    return;
                }

                try {
                    errorCode = -1;
                    parseErrorCode(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                handler.post(errorRunnable);
            }
        });
    }

    public void syncFavoriteSongs(Context context) {
        final FavoriteSongTable songTable = FavoriteSongTable.getInstance(context);
        ArrayList<PlayerTask> songs = songTable.getCachedTasks();
        // Fires one request per cached song, each built on this thread (which needs a Looper); a
        // song leaves the cache only when the server accepts its own request, so a song not sent,
        // refused or lost on the way stays cached.
        for (final PlayerTask song : songs) {
            FavoriteSongRequest request = new FavoriteSongRequest();
            request.setListener(new RequestCallbackListener() {
                @Override
                public void onResult(long errorCode) {
                    if (Constans.serviceCodeSuccess.equals(String.valueOf(errorCode))) {
                        songTable.deleteTasks(new PlayerTask[]{song}, false);
                    }
                }
            });
            request.requestFavorite(context, song.mSongId, false);
        }
    }

    public void setListener(RequestCallbackListener listener) {
        this.listener = listener;
    }
}
