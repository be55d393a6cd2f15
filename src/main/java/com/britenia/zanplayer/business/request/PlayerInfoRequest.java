/*
 * Loads one song's details through the cached request base class and reports them as a PlayerTask.
 * requestSongInfo clears the last result and loads the song/info URL. parseResponse fills a fresh
 * task from optional top-level keys plus the first entry of the required mSongUrls array, and
 * derives the local lyric file path. onRequestFinished passes the current task, possibly null, to
 * the listener.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.widget.lrcview.ZanLrcView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerInfoRequest extends CacheBaseRequest {
    public RequestCallbackListener callback;
    /**
     * Null until a parse succeeds, and reset to null by requestSongInfo and by any failed parse.
     */
    private PlayerTask playerTask;

    public PlayerInfoRequest(Context context) {
        super(context);
    }

    /**
     * Returns false when parsing throws, and the task is cleared so a partly filled one isn't reported.
     */
    @Override
    protected boolean parseResponse(byte[] bytes) {
        try {
            String jsonStr = new String(bytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);
            playerTask = new PlayerTask();
            // These top-level keys are optional: a missing one leaves that field at PlayerTask's
            // default, while one present with the wrong type throws and fails the whole parse.
            if (jsonObj.has("mPicBig"))
                playerTask.mAlbumUrl = Utils.normalizeString(jsonObj.getString("mPicBig"));
            if (jsonObj.has("mSongId"))
                playerTask.mSongId = String.valueOf(jsonObj.getInt("mSongId"));
            if (jsonObj.has("mAuthorId"))
                playerTask.mSingerId = Utils.normalizeString(jsonObj.getString("mAuthorId"));
            if (jsonObj.has("mAuthor"))
                playerTask.mSingerName = Utils.normalizeString(jsonObj.getString("mAuthor"));
            if (jsonObj.has("mLrcLink"))
                playerTask.mLrcLink = Utils.normalizeString(jsonObj.getString("mLrcLink"));
            if (jsonObj.has("mTitle"))
                playerTask.mSongName = Utils.normalizeString(jsonObj.getString("mTitle"));
            if (jsonObj.has("mAlbumTitle"))
                playerTask.mAlbumName = Utils.normalizeString(jsonObj.getString("mAlbumTitle"));
            if (jsonObj.has("mNoDown"))
                playerTask.mNoDown = jsonObj.getInt("mNoDown");
            if (jsonObj.has("mBuyLink"))
                playerTask.mBuyLink = Utils.normalizeString(jsonObj.getString("mBuyLink"));
            if (jsonObj.has("mvideoId"))
                playerTask.mVideoId = Utils.normalizeString(jsonObj.getString("mvideoId"));
            if (jsonObj.has("mAlbumId"))
                playerTask.mAlbumId = String.valueOf(jsonObj.getInt("mAlbumId"));
            if (jsonObj.has("mSustain"))
                playerTask.mSustain = Boolean.valueOf(jsonObj.getBoolean("mSustain"));

            // mSongUrls is required and must have at least one entry; an absent or empty array
            // throws, so the task is discarded.
            JSONArray songUrls = jsonObj.getJSONArray("mSongUrls");
            JSONObject songUrl = (JSONObject) songUrls.get(0);
            if (songUrl != null) {
                playerTask.mPlayUrl = Utils.normalizeString(songUrl.getString("mFileLink"));
                playerTask.mHQDown = Utils.normalizeString(songUrl.getString("mHQDownLink"));
                playerTask.mSQDown = Utils.normalizeString(songUrl.getString("mSQDownLink"));
            }
            // Built from id and title with slashes replaced, so id 123 with title Live/Studio
            // gives 123.Live_Studio.lrc inside the lyrics directory; a missing id or title becomes
            // the text null.
            playerTask.mLrcPath = ZanLrcView.getLyricsDir() + "/" + toFileName(playerTask.mSongId + "." + playerTask.mSongName);
            playerTask.mLrcPath += ".lrc";
        }
        catch (Exception e) {
            e.printStackTrace();
            playerTask = null;
            return false;
        }
        return true;
    }

    /**
     * Only forward and back slashes are replaced, so the name cannot add directory levels; other
     * characters pass through unchanged.
     */
    private static String toFileName(String name) {
        return name.replace('/', '_').replace('\\', '_');
    }

    @Override
    protected void onRequestFinished(boolean isLoadFromCache, int errorCode) {
        if(callback != null) {
            callback.onSongInfo(playerTask);
        }
    }

    public void setCallback(RequestCallbackListener callback) {
        this.callback = callback;
    }

    public void requestSongInfo(String songId) {
        playerTask = null;
        String url = "https://" + Urls.apiHost + "/song/info?song_id=" + songId;
        loadUrl(url);
    }

    public interface RequestCallbackListener {
        void onSongInfo(PlayerTask playerTask);
    }
}
