/*
 * Fetches the signed-in user's liked songs from /show/songs in one unpaged request and passes them
 * to a listener as PlayerTask items. loadLikedSongs sends the GET, and the download callback hands
 * a non-empty body to parseSongs. parseSongs builds a fresh list and posts either a
 * swap-and-notify or onError to the handler, so every listener call runs on the thread that built
 * the instance. Without a stored login, only onError is posted.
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
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeSongListRequest {

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so that
     * thread must have one.
     */
    private Handler handler = new Handler();

    public interface RequestCallbackListener {
        void onSongsLoaded(ArrayList<PlayerTask> songs);
        void onError();
    }

    public RequestCallbackListener listener;

    /**
     * Each parse builds a new list, which replaces this one on the handler's thread, so a later
     * load does not change a list a listener already holds.
     */
    private ArrayList<PlayerTask> songs = new ArrayList<>();
    /**
     * Reads songs only when it runs. The swap posted by parseSongs assigns the field first, so the
     * listener gets the list from that parse.
     */
    private Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onSongsLoaded(songs);
            }
        }
    };
     private Runnable failureRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError();
            }
        }
    };

    /**
     * Every field is required. A missing key or a non-object item discards the items read so far
     * and reports onError.
     */
    private void parseSongs(byte[] _data) {
        try {
            final ArrayList<PlayerTask> parsed = new ArrayList<>();
            String jsonStr = new String(_data, "UTF-8");
            JSONObject obj = new JSONObject(jsonStr);
            // getJSONArray throws when mItems is missing or is not an array, and the catch below
            // reports that as onError.
            JSONArray items = obj.getJSONArray("mItems");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item =  (JSONObject)items.get(i);
                PlayerTask node = new PlayerTask();
                node.mSongId = Utils.normalizeString(item.getString("mSongId"));
                node.mSongName = Utils.normalizeString(item.getString("mTitle"));
                node.mAlbumName = Utils.normalizeString(item.getString("mAlbum"));
                node.mSingerName = Utils.normalizeString(item.getString("mArtist"));
                node.mAlbumUrl = Utils.normalizeString(item.getString("mBigThumbnail"));
                parsed.add(node);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    songs = parsed;
                    successRunnable.run();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(failureRunnable);
        }
    }

    public void loadLikedSongs(final Context context) {
        final LoginHelper loginHelper = LoginHelper.getInstance(context);
        // A missing login still reaches the listener, through onError posted to the handler, and
        // no request is sent.
        if (!loginHelper.hasBduss()) {
            handler.post(failureRunnable);
            return;
        }

        // No page or limit parameter is sent.
        String urlStr = "https://" + Urls.apiHost + "/show/songs?f=json";
        urlStr += "&token=" + loginHelper.getEncodedBduss() + "&bduss=" + loginHelper.getBdussOrDefault();
        AsyncHttpGet get = new AsyncHttpGet(urlStr);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                // The exception argument is not read. Only a null buffer or an empty body counts
                // as a failed download.
                if (byteBufferList == null) {
                    handler.post(failureRunnable);
                    return;
                }

                byte[] data = byteBufferList.getAllByteArray();
                if (data == null || data.length == 0) {
                    handler.post(failureRunnable);
                    return;
                }

                // parseSongs catches its own exceptions and posts onError, so a bad body is
                // reported from there and not from this catch.
                try {
                    parseSongs(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void setListener(RequestCallbackListener listener) {
        this.listener = listener;
    }
}
