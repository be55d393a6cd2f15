/*
 * Loads a radio channel's song list, up to 200 entries, through the cached request base class and
 * reports it as PlayerTask objects holding only id and title. The channel type picks the endpoint,
 * and onRequestFinished hands the listener the same list instance each time.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioSongListRequest extends CacheBaseRequest {
    public RequestCallbackListener callback;
    private ArrayList<PlayerTask> songs = new ArrayList<PlayerTask>();

    public RadioSongListRequest(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(byte[] bytes) {
        try {
            // Cleared in place, so a list the listener kept from an earlier load is emptied and
            // refilled too; a throw partway through leaves the songs read before the failing item.
            songs.clear();
            String jsonStr = new String(bytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray songList = jsonObj.getJSONArray("mItems");
            for (int i = 0; i < songList.length(); i++) {
                JSONObject songObj = (JSONObject) songList.get(i);
                PlayerTask oneSong = new PlayerTask();
                oneSong.mSongId = Utils.normalizeString(songObj.getString("mSongId"));
                oneSong.mSongName = Utils.normalizeString(songObj.getString("mSongTitle"));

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
        if(callback != null) {
            callback.onSongsLoaded(songs);
        }
    }

    public void setCallback(RequestCallbackListener callback) {
        this.callback = callback;
    }

    public void requestChannelSongs(int channelType, String channelId) {
        String url = "";
        // Type 1 queries by channel id and type 3 by artist id, matching the cid values
        // RadioListRequest sets on channel rows.
        if (channelType == 1)
            url = "https://" + Urls.apiHost + "/radio/ChannelSong?f=json&offset=0&limit=200&channelid=" + channelId;
        else if (channelType == 3)
            url = "https://" + Urls.apiHost + "/radio/ArtistChannelSong?f=json&offset=0&limit=200&artistid=" + channelId;
        loadUrl(url);
    }

    public interface RequestCallbackListener {
        void onSongsLoaded(ArrayList<PlayerTask> songs);
    }
}
