/*
 * Loads the first 50 songs of a singer through the cached request base class. Each song becomes a
 * PlayerTask with order, id, title, alias, author, hits, cover URL and, when given, a video id.
 * parseResponse refills one shared list, and onRequestFinished passes it, with the cache flag and
 * error code, to the listener.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingerSongListRequest extends CacheBaseRequest {
    // callback
    public RequestCallbackListener callback;
    /**
     * One list for the object's whole life: each parse clears and refills it, so a list the
     * listener kept changes with the next load.
     */
    private ArrayList<PlayerTask> songs = new ArrayList<PlayerTask>();

    public SingerSongListRequest(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(byte[] bytes) {
        try {
            songs.clear();
            String jsonStr = new String(bytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray songList = jsonObj.getJSONArray("mItems");
            for (int i = 0; i < songList.length(); i++) {
                JSONObject songObj = (JSONObject) songList.get(i);
                PlayerTask oneSong = new PlayerTask();
                // These seven keys are required; a missing one stops the loop and leaves the songs
                // before it, and the method still returns true.
                oneSong.mSongOrder = Utils.normalizeString(songObj.getString("mSongOrder"));
                oneSong.mSongId = Utils.normalizeString(songObj.getString("mSongId"));
                oneSong.mSongName = Utils.normalizeString(songObj.getString("mTitle"));
                oneSong.mSongAlias = Utils.normalizeString(songObj.getString("mAlias"));
                oneSong.mSingerName = Utils.normalizeString(songObj.getString("mAuthor"));
                oneSong.mSongHits = Utils.normalizeString(songObj.getString("mHits"));
                oneSong.mAlbumUrl = Utils.normalizeString(songObj.getString("mPicBig"));
                // add video
                if (songObj.has("mSongVideoId")) {
                    oneSong.mVideoId = Utils.normalizeString(songObj.getString("mSongVideoId"));
                }
                // add song
                songs.add(oneSong);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onRequestFinished(boolean isLoadFromCache, int errorCode) {
        if (callback != null)
            callback.onSongsLoaded(songs, isLoadFromCache, errorCode);
    }

    public void setCallback(RequestCallbackListener callback) {
        this.callback = callback;
    }

    public void requestSongs(String singerId) {
        // Offset and limit are fixed, so only the first 50 songs are ever requested.
        String url = "https://" + Urls.apiHost + "/artist/SongList?offset=0&limit=50&uid=" + singerId;
        loadUrl(url);
    }

    public interface RequestCallbackListener {
        void onSongsLoaded(ArrayList<PlayerTask> songs, boolean isLoadFromCache, int errorCode);
    }
}
