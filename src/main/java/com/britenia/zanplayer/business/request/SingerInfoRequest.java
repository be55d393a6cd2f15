/*
 * Loads one singer's profile through the cached request base class and reports it as a single
 * ShowDataNode. requestSingerInfo sends the singer id as uid, and parseResponse maps ten required
 * keys into a new node. onRequestFinished hands that node, or null after a failed parse, to the
 * listener.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.Utils;

import org.json.JSONObject;

public class SingerInfoRequest extends CacheBaseRequest {
    // callback
    public RequestCallbackListener callback;
    /**
     * Replaced on each parse, and null after a parse fails.
     */
    private ShowDataNode info;

    public SingerInfoRequest(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(byte[] bytes) {
        try {
            String jsonStr = new String(bytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);
            // Keys are read in order. The first missing key stops parsing and clears info.
            info = new ShowDataNode();
            info.singerId = Utils.normalizeString(jsonObj.getString("mTingUid"));
            info.singerName = Utils.normalizeString(jsonObj.getString("mName"));
            // Follower count and hits are kept as text, while the album, song and video totals
            // below must parse as integers or the whole parse fails.
            info.followerCount = Utils.normalizeString(jsonObj.getString("mFollowers"));
            info.singerImageUrl = Utils.normalizeString(jsonObj.getString("mImageMiddle"));
            info.hits = Utils.normalizeString(jsonObj.getString("mHits"));
            info.description = Utils.normalizeString(jsonObj.getString("mDetail"));
            info.albumsTotal = jsonObj.getInt("mAlbumsTotal");
            info.songsTotal = jsonObj.getInt("mSongsTotal");
            info.videosTotal = jsonObj.getInt("mVideosTotal");
            info.sustainEnabled = jsonObj.getBoolean("mSustain");
        }
        catch (Exception e) {
            e.printStackTrace();
            info = null;
            return false;
        }
        return true;
    }

    @Override
    protected void onRequestFinished(boolean isLoadFromCache, int errorCode) {
        // info is null both before any successful parse and after a failed one, so the listener
        // must handle null.
        if (callback != null)
            callback.onSingerInfo(info);
    }

    public void setCallback(RequestCallbackListener callback) {
        this.callback = callback;
    }

    public void requestSingerInfo(String singerId) {
        String url = "https://" + Urls.apiHost + "/artist/ArtistInfo?uid=" + singerId;
        loadUrl(url);
    }

    public interface RequestCallbackListener {
        void onSingerInfo(ShowDataNode info);
    }
}
