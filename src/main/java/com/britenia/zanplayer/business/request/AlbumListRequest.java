/*
 * Loads an album's details and one page of its songs from the album info endpoint.
 * requestAlbumInfo builds the URL, with optional paging, and calls CacheBaseRequest.loadUrl. The
 * base class runs parseResponse on a cached copy and on the network body, then calls
 * onRequestFinished, which hands the album node, the song tasks, the paging values, the cache flag
 * and the error code to the callback. The parsed results live in fields that are reused across
 * parses, so every parse resets them first.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumListRequest extends CacheBaseRequest {

    /**
     * Replaced only after every song item has parsed. If parsing fails earlier, the album from the
     * previous successful parse is delivered again.
     */
    private ShowDataNode album;
    /**
     * The same list instance goes to the callback every time and is cleared at the start of the
     * next parse. A listener that keeps the reference sees it change when the network result
     * follows the cached one.
     */
    private ArrayList<PlayerTask> tasks = new ArrayList<>();
    /**
     * -1 means the response gave no total count.
     */
    private int totalCount = -1;
    private int nextOffset = 0;
    private boolean hasMore = false;

    public AlbumListRequest(Context context) {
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

            // Resetting first means values from an earlier parse never mix with new ones. A
            // failure partway through the loop still leaves the tasks added before it.
            tasks.clear();
            totalCount = -1;
            nextOffset = 0;
            hasMore = false;

            String result = new String(data, "UTF-8");
            JSONObject jsonRoot = new JSONObject(result);
            // The paging keys are optional: if they are missing, the defaults are -1, 0 and false.
            // mItems is required, and getJSONArray throws when it is absent.
            totalCount = jsonRoot.optInt("mTotalCount", -1);
            nextOffset = jsonRoot.optInt("mNextOffset", 0);
            hasMore = jsonRoot.optBoolean("mHasMore", false);
            JSONArray array = jsonRoot.getJSONArray("mItems");

            for (int i = 0; i < array.length(); ++i) {

                // An element that is not a JSON object fails the cast, and the catch below reports
                // the parse as failed.
                JSONObject albumInfo = (JSONObject) array.get(i);
                PlayerTask task = new PlayerTask();
                task.mSongOrder = Utils.normalizeString(albumInfo.getString("mSongOrder"));
                task.mSongId = Utils.normalizeString(albumInfo.getString("mSongId"));
                // The video id is the only optional song key. Every other song key must be
                // present, or the whole parse fails.
                if (albumInfo.has("mSongVideoId")) {
                    task.mVideoId = Utils.normalizeString(albumInfo.getString("mSongVideoId"));
                }
                task.mSongName = Utils.normalizeString(albumInfo.getString("mTitle"));
                task.mSongAlias = Utils.normalizeString(albumInfo.getString("mAlias"));
                task.mAlbumName = Utils.normalizeString(albumInfo.getString("mAlbumTitle"));
                task.mSingerName = Utils.normalizeString(albumInfo.getString("mAuthor"));
                task.mAlbumUrl = Utils.normalizeString(albumInfo.getString("mPicBig"));
                task.mSongHits = Utils.normalizeString(albumInfo.getString("mHits"));
                tasks.add(task);
            }

            // The album keys are read only after the songs. A missing album key fails the parse
            // even though tasks already holds the full song list.
            album = new ShowDataNode();
            album.albumId = Utils.normalizeString(jsonRoot.getString("mAlbumId"));
            album.albumName = Utils.normalizeString(jsonRoot.getString("mTitle"));
            album.albumType = Utils.normalizeString(jsonRoot.getString("mAlbumType"));
            album.albumLang = Utils.normalizeString(jsonRoot.getString("mAlbumLang"));
            album.albumGenre = Utils.normalizeString(jsonRoot.getString("mAlbumGenre"));
            album.description = Utils.normalizeString(jsonRoot.getString("mInfo"));
            album.hits = Utils.normalizeString(jsonRoot.getString("mAlbumHits"));
            album.singerId = Utils.normalizeString(jsonRoot.getString("mArtistTingUid"));
            album.singerName = Utils.normalizeString(jsonRoot.getString("mAuthor"));
            album.detailText = Utils.normalizeString(jsonRoot.getString("mDetail"));
            album.coverUrl = Utils.normalizeString(jsonRoot.getString("mPicBig"));
            album.singerImageUrl = Utils.normalizeString(jsonRoot.getString("mAuthorPic"));
            album.songsTotal = jsonRoot.getInt("mSongsTotal");
            album.artistVideosTotal = jsonRoot.getInt("mArtistVideosTotal");
            album.favCount = jsonRoot.getInt("mAlbumFavs");
            album.sustainEnabled = jsonRoot.getBoolean("mSustain");

            // Publish time, buy link and download flag are optional; when absent, the node keeps
            // its default values.
            if (jsonRoot.has("mPublishTime")) {
                album.publishTime = Utils.normalizeString(jsonRoot.getString("mPublishTime"));
            }

            if (jsonRoot.has("mBuyLink")) {
                album.cdUrl = Utils.normalizeString(jsonRoot.getString("mBuyLink"));
            }

            if (jsonRoot.has("mNoDown")) {
                album.noDownload = jsonRoot.getInt("mNoDown");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        // Returns true only when the whole response was parsed.
        return true;
    }

    public RequestCallbackListener callback;

    public interface RequestCallbackListener {

        /**
         * Called once for the cached attempt and once for the network attempt, with bIsCache
         * telling them apart. An errorCode of 0 means success and -1 means failure.
         */
        void onLoaded(ShowDataNode album, ArrayList<PlayerTask> tasks, int totalCount, int nextOffset, boolean hasMore, boolean bIsCache, int errorCode);
    }

    public void setCallback(RequestCallbackListener listener) {

        callback = listener;
    }

    /**
     * Sends no offset or limit, so paging is left to the server's defaults.
     */
    public void requestAlbumInfo(String albumId) {

        String url = "https://" + Urls.apiHost + "/album/info?album_id=" + albumId;
        loadUrl(url);
    }

    public void requestAlbumInfo(String albumId, int offset, int limit) {

        // Bad paging values are clamped. For example, offset -5 and limit 0 become offset=0 and
        // limit=1.
        String url = "https://" + Urls.apiHost + "/album/info?album_id=" + albumId
                + "&offset=" + Math.max(0, offset) + "&limit=" + Math.max(1, limit);
        loadUrl(url);
    }
}
