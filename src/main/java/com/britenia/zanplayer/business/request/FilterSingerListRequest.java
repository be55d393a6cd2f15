/*
 * Loads the signed-in user's songs from the same /fav/songs endpoint in one unpaged request and
 * passes them to a listener as PlayerTask items. loadSingerList sends the GET, and the download
 * callback hands a non-empty body to parseSongs. parseSongs fills the shared songs list and posts
 * success or failure to the handler, which runs the listener on the thread that built the
 * instance. Without a stored login, onError is posted and no request is made.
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

public class FilterSingerListRequest {

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this object must be
     * created on a thread that has one.
     */
    private Handler handler = new Handler();

    public interface RequestCallbackListener {
        void onSongsLoaded(ArrayList<PlayerTask> songs);
        void onError();
    }

    public RequestCallbackListener listener;

    /**
     * One list for the object's whole life. It is cleared and refilled in place on the download
     * callback's thread, so a list a listener kept changes when a later load parses.
     */
    private ArrayList<PlayerTask> songs = new ArrayList<>();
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

    private void parseSongs(byte[] _data) {
        try {
            // Clearing first keeps one load from adding to the previous one. A failure mid-array
            // leaves the items read so far in the list while onError is reported.
            songs.clear();
            String jsonStr = new String(_data, "UTF-8");
            JSONObject obj = new JSONObject(jsonStr);
            JSONArray items = obj.getJSONArray("mItems");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item =  (JSONObject)items.get(i);
                PlayerTask node = new PlayerTask();
                // The song id is taken as the raw string, without the normalizeString call the
                // other fields get. String.valueOf on a String returns that same string.
                node.mSongId = String.valueOf(item.getString("mSongId"));
                node.mSongName = Utils.normalizeString(item.getString("mTitle"));
                node.mAlbumName = Utils.normalizeString(item.getString("mAlbum"));
                node.mSingerName = Utils.normalizeString(item.getString("mArtist"));
                node.mAlbumUrl = Utils.normalizeString(item.getString("mBigThumbnail"));
                songs.add(node);
            }
            handler.post(successRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(failureRunnable);
        }
    }

    public void loadSingerList(final Context context) {
        final LoginHelper loginHelper = LoginHelper.getInstance(context);
        if (!loginHelper.hasBduss()) {
            handler.post(failureRunnable);
            return;
        }

        String urlStr = "https://" + Urls.apiHost + "/fav/songs?f=json";
        urlStr += "&token=" + loginHelper.getEncodedBduss() + "&bduss=" + loginHelper.getBdussOrDefault();
        AsyncHttpGet get = new AsyncHttpGet(urlStr);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                // The exception argument is not read. Only a null buffer or an empty body is
                // treated as a failed download.
                if (byteBufferList == null) {
                    handler.post(failureRunnable);
                    return;
                }

                byte[] data = byteBufferList.getAllByteArray();
                if (data == null || data.length == 0) {
                    handler.post(failureRunnable);
                    return;
                }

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
