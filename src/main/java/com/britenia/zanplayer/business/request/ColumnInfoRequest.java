/*
 * Fetches a column's JSON through the cached base request and turns each element of its "mItems"
 * array into a ShowDataNode, choosing which keys to read by a numeric show type. Callers set a
 * listener, then call requestColumn. That method stores the type and calls loadUrl. The base class
 * then hands the response bytes to parseResponse, which fills the shared nodes list. When the base
 * class reports the request finished, onRequestFinished passes that same list to the listener.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用的请求栏目的数据
 */
// 以Json方式请求栏目的数据
public class ColumnInfoRequest extends CacheBaseRequest {
    /**
     * Reused for every response: cleared at the start of each parse and again on any failure, so
     * the listener always receives this one instance, and after a failed parse it is empty.
     */
    private ArrayList<ShowDataNode> nodes = new ArrayList<ShowDataNode>();
    /**
     * Chooses the key set read in parseResponse. The default 0, or any value outside 1 to 6, falls
     * to the default branch, so each array element still adds a ShowDataNode with no fields set.
     */
    private int showType = 0;
    public RequestCallbackListener requestListener;

    public interface RequestCallbackListener {
        public abstract void onResult(ArrayList<ShowDataNode> nodes);
    }

    public void setRequestListener(RequestCallbackListener requestListener) {
        this.requestListener = requestListener;
    }

    /**
     * Ignores both isCache and status, so by this call alone a listener cannot tell a failed parse
     * (empty list) from a column that has no items.
     */
    @Override
    protected void onRequestFinished(boolean isCache, int status) {
        if (requestListener != null) {
            requestListener.onResult(nodes);
        }
    }

    public ColumnInfoRequest(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(byte[] responseJson) {
        try {
            nodes.clear();
            // Decodes the body as UTF-8; a body that is not a JSON object, or has no "mItems"
            // array, throws and returns false with nodes empty.
            String jsonStr = new String(responseJson,"UTF-8");
            JSONObject jsonResponse  = new JSONObject(jsonStr);
            JSONArray jArray = jsonResponse.getJSONArray("mItems");
            for (int i = 0; i < jArray.length(); i++) {
                // getString and getInt throw when a key is missing, which ends the loop and
                // empties nodes.
                JSONObject obj = (JSONObject) jArray.get(i);
                ShowDataNode node = new ShowDataNode();
                switch(showType) {
                    // album
                    case 1:
                        node.albumId = Utils.normalizeString(obj.getString("mAlbumId"));
                        node.albumName = Utils.normalizeString(obj.getString("mTitle"));
                        node.singerName = Utils.normalizeString(obj.getString("mAuthor"));
                        node.coverUrl = Utils.normalizeString(obj.getString("mPicSmall"));
                        break;
                    // song
                    case 2:
                        node.songId = Utils.normalizeString(obj.getString("mSongId"));
                        node.songName = Utils.normalizeString(obj.getString("mTitle"));
                        node.singerName = Utils.normalizeString(obj.getString("mAuthor"));
                        node.videoId = Utils.normalizeString(obj.getString("mSongVideoId"));
                        node.songFeat = Utils.normalizeString(obj.getString("mFeat"));
                        // Songs prefer "mAlbum" and fall back to "mAlbumTitle"; when neither key
                        // is present albumName keeps the node's default instead of throwing.
                        if (obj.has("mAlbum")){
                            node.albumName = Utils.normalizeString(obj.getString("mAlbum"));
                        } else if (obj.has("mAlbumTitle")) {
                            node.albumName = Utils.normalizeString(obj.getString("mAlbumTitle"));
                        }
                        node.coverUrl = Utils.normalizeString(obj.getString("mPicSmall"));
                        break;
                    // singer
                    case 3:
                        node.singerId = Utils.normalizeString(obj.getString("mTingUid"));
                        node.singerName = Utils.normalizeString(obj.getString("mName"));
                        // getInt accepts a number or a numeric string; any other value throws like
                        // a missing key and empties the whole list.
                        node.albumsTotal = obj.getInt("mAlbumTotal");
                        node.songsTotal = obj.getInt("mSongsTotal");
                        node.videosTotal = obj.getInt("mVideosTotal");
                        node.singerImageUrl = Utils.normalizeString(obj.getString("mAvatarSmall"));
                        break;
                    // box (playlist list)
                    case 4:
                        node.boxId = Utils.normalizeString(obj.getString("boxId"));
                        node.boxName = Utils.normalizeString(obj.getString("boxName"));
                        node.hits = Utils.normalizeString(obj.getString("boxHits"));
                        node.coverUrl = Utils.normalizeString(obj.getString("boxCover"));
                        break;
                    // catalog tab
                    case 5:
                        node.sheetId = Utils.normalizeString(obj.getString("mTabId"));
                        node.sheetName = Utils.normalizeString(obj.getString("mTitle"));
                        // Catalog tabs carry no picture key, so coverUrl is set to an empty string
                        // explicitly.
                        node.coverUrl = "";
                        break;
                    // video
                    case 6:
                        node.videoId = Utils.normalizeString(obj.getString("mVideoId"));
                        node.videoTitle = Utils.normalizeString(obj.getString("mTitle"));
                        node.hits = Utils.normalizeString(obj.getString("mVideoHits"));

                        node.videoDuration = Utils.normalizeString(obj.getString("mDuration"));
                        node.singerName = Utils.normalizeString(obj.getString("mAuthor"));
                        node.videoImageUrl = Utils.normalizeString(obj.getString("mPicBig"));
                        break;
                    default:
                        break;
                }
                nodes.add(node);
            }
        } catch (Exception e){
            e.printStackTrace();
            // Drops the nodes added before the failing item, so no part of a half-parsed response
            // reaches the listener.
            nodes.clear();
            return false;
        }
        return true;
    }

    /**
     * The type must be stored before loadUrl so that the parse of this response reads the matching
     * keys; for example, requestColumn(3, url) reads each item as a singer with three integer
     * totals.
     */
    public void requestColumn(int showType, String url) {
        this.showType = showType;
        loadUrl(url);
    }
}
