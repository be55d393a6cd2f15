/*
 * Loads a song box shown as an album: its details and one page of its songs. requestAlbum builds
 * the URL with Urls.buildUrl for the box endpoint and calls CacheBaseRequest.loadUrl. That
 * triggers parseResponse on the cached and network bodies, and onRequestFinished then forwards the
 * parsed box node, the song tasks and the paging values to the callback. The box id and title go
 * into the node's boxId and boxName fields instead of the album fields.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxListRequest extends CacheBaseRequest {

    private ShowDataNode album;
    /**
     * The same list instance is passed to every callback and cleared at the start of the next
     * parse.
     */
    private ArrayList<PlayerTask> tasks = new ArrayList<>();
    private int totalCount = -1;
    private int nextOffset = 0;
    private boolean hasMore = false;

    public BoxListRequest(Context context) {
        super(context);
    }

    @Override
    protected void onRequestFinished(boolean bIsCache, int errorCode) {

        if (callback != null) {
            callback.onLoaded(album, tasks, totalCount, nextOffset, hasMore, bIsCache, errorCode);
        }
    }

    @Override
    protected boolean parseResponse(byte[] data) {

        try {

            // Each parse resets these results first. A failure inside the song loop leaves only
            // the tasks added before it.
            tasks.clear();
            totalCount = -1;
            nextOffset = 0;
            hasMore = false;

            String result = new String(data, "UTF-8");
            JSONObject jsonRoot = new JSONObject(result);
            // Missing paging keys fall back to -1, 0 and false. The mItems array itself is
            // required.
            totalCount = jsonRoot.optInt("mTotalCount", -1);
            nextOffset = jsonRoot.optInt("mNextOffset", 0);
            hasMore = jsonRoot.optBoolean("mHasMore", false);

            JSONArray array = jsonRoot.getJSONArray("mItems");

            for (int i = 0; i < array.length(); ++i) {

                JSONObject albumInfo = (JSONObject) array.get(i);
                PlayerTask task = new PlayerTask();
                task.mSongId = Utils.normalizeString(albumInfo.getString("mSongId"));
                task.mSongOrder = Utils.normalizeString(albumInfo.getString("mSongOrder"));
                task.mSongHits = Utils.normalizeString(albumInfo.getString("mHits"));
                task.mSongName = Utils.normalizeString(albumInfo.getString("mTitle"));
                task.mSongAlias = Utils.normalizeString(albumInfo.getString("mAlias"));
                task.mAlbumName = Utils.normalizeString(albumInfo.getString("mAlbumTitle"));
                task.mAlbumUrl = Utils.normalizeString(albumInfo.getString("mPicBig"));
                task.mSingerName = Utils.normalizeString(albumInfo.getString("mAuthor"));
                // The song video id is optional; every other song key is required.
                if (albumInfo.has("mSongVideoId")) {
                    task.mVideoId = Utils.normalizeString(albumInfo.getString("mSongVideoId"));
                }
                tasks.add(task);
            }

            // The node is built after the songs. If any of these keys is missing, the parse fails
            // and the node from the previous successful parse stays in place.
            album = new ShowDataNode();
            album.boxId = Utils.normalizeString(jsonRoot.getString("mAlbumId"));
            album.boxName = Utils.normalizeString(jsonRoot.getString("mTitle"));
            album.hits = Utils.normalizeString(jsonRoot.getString("mHits"));
            album.singerId = Utils.normalizeString(jsonRoot.getString("mArtistTingUid"));
            album.isPublic = jsonRoot.getBoolean("mIsPublic");
            album.singerName = Utils.normalizeString(jsonRoot.getString("mAuthor"));
            album.description = Utils.normalizeString(jsonRoot.getString("mInfo"));
            album.coverUrl = Utils.normalizeString(jsonRoot.getString("mPicBig"));
            album.singerImageUrl = Utils.normalizeString(jsonRoot.getString("mAuthorCover"));
            // The song total is read as text here, while AlbumListRequest reads it as an integer.
            album.songCount = Utils.normalizeString(jsonRoot.getString("mSongsTotal"));
            album.favorite = jsonRoot.getBoolean("mFavStatus");
            album.favCount = jsonRoot.getInt("mFavs");

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // Returns true only when parsing completed without an exception.
        return true;
    }

    public RequestCallbackListener callback;

    public interface RequestCallbackListener {

        /**
         * Called after the cached attempt and again after the network attempt. bIsCache tells them
         * apart, and errorCode is 0 on success and -1 on failure.
         */
        void onLoaded(ShowDataNode album, ArrayList<PlayerTask> tasks, int totalCount, int nextOffset, boolean hasMore, boolean bIsCache, int errorCode);
    }

    public void setCallback(RequestCallbackListener listener) {

        callback = listener;
    }

    public void requestAlbum(String albumId) {

        // Without offset and limit, the server's default page is requested.
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("id", albumId);

        loadUrl(Urls.buildUrl(getContext(), "/box/asalbum", param));
    }

    public void requestAlbum(String albumId, int offset, int limit) {

        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("id", albumId);
        // Clamped before sending. For example, offset -3 and limit 0 become 0 and 1.
        param.put("offset", Math.max(0, offset));
        param.put("limit", Math.max(1, limit));

        loadUrl(Urls.buildUrl(getContext(), "/box/asalbum", param));
    }
}
