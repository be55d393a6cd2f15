/*
 * Loads one page of a singer's albums through the cached request base class. requestAlbumPage
 * stores the page size and sends offset, limit and singer id. parseResponse keeps at most that
 * many mItems entries and records the server's mNum total. onRequestFinished passes the shared
 * album list, with the cache flag and error code, to the listener.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingerAlbumListRequest extends CacheBaseRequest {
    public RequestCallbackListener callback;
    private ArrayList<ShowDataNode> albums = new ArrayList<ShowDataNode>();
    private int pageSize = 18;
    /**
     * A value of -1 means the total is unknown: it is set before parsing and kept when mNum is
     * absent or the parse fails before reading it.
     */
    private int totalCount = -1;

    public SingerAlbumListRequest(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(byte[] bytes) {
        try {
            // Cleared in place, so a list handed to the listener earlier changes on the next load.
            albums.clear();
            totalCount = -1;
            String jsonStr = new String(bytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);
            totalCount = jsonObj.optInt("mNum", -1);

            JSONArray albumList = jsonObj.getJSONArray("mItems");
            // Caps the page even if the server sends more: with pageSize 18 and 20 items, only the
            // first 18 become albums.
            int counts = albumList.length() > pageSize ? pageSize : albumList.length();
            for (int i = 0; i < counts; i++) {
                JSONObject albumObj = (JSONObject) albumList.get(i);
                ShowDataNode oneAlbum = new ShowDataNode();
                // All of these keys are required; a missing one ends the loop and leaves the
                // albums read so far, and parseResponse still returns true.
                oneAlbum.albumId = Utils.normalizeString(albumObj.getString("mAlbumId"));
                oneAlbum.albumName = Utils.normalizeString(albumObj.getString("mTitle"));
                oneAlbum.singerId = Utils.normalizeString(albumObj.getString("mArtistTingUid"));
                oneAlbum.singerName = Utils.normalizeString(albumObj.getString("mAuthor"));
                oneAlbum.coverUrl = Utils.normalizeString(albumObj.getString("mPicSmall"));
                oneAlbum.songsTotal = albumObj.getInt("mSongsTotal");
                oneAlbum.publishTime = albumObj.getString("mIssue");

                // add album
                albums.add(oneAlbum);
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
            callback.onAlbumsLoaded(albums, isLoadFromCache, errorCode);
    }

    public void setCallback(RequestCallbackListener callback) {
        this.callback = callback;
    }

    public void requestAlbums(String singerId) {
        requestAlbumPage(singerId, 0, 18);
    }

    /**
     * pagePos is sent unchanged as the offset parameter, and pageSize both sets the limit and caps
     * the parse.
     */
    public void requestAlbumPage(String singerId, int pagePos, int pageSize) {
        this.pageSize = pageSize;
        String url = "https://" + Urls.apiHost + "/artist/AlbumList?" + "offset=" + pagePos + "&limit=" + pageSize + "&uid=" + singerId + "&paging=1";
        loadUrl(url);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public interface RequestCallbackListener {
        void onAlbumsLoaded(ArrayList<ShowDataNode> albums, boolean isLoadFromCache, int errorCode);
    }
}
