/*
 * Fetches artist details and delivers them as a single ShowDataNode. requestArtistInfo builds the
 * URL and calls CacheBaseRequest.loadUrl. That call may parse a cached copy first and then the
 * network response. After each attempt, onRequestFinished passes the current node to the callback,
 * so the listener can be called twice for one request.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.Utils;

import org.json.JSONObject;

public class AlbumInfoRequest extends CacheBaseRequest{

    private ShowDataNode node;

    public AlbumInfoRequest(Context context) {
        super(context);
    }

    @Override
    protected void onRequestFinished(boolean bIsCache, int errorCode) {

        // errorCode is not passed on. After a failed parse the node is null, but when the network
        // step fails without parsing, the node from an earlier cached parse is delivered again.
        if (callback != null) {
            callback.onLoaded(node);
        }
    }

    @Override
    protected boolean parseResponse(byte[] data) {

        try {
            String result = new String(data, "UTF-8");
            JSONObject jsonRoot = new JSONObject(result);

            // The node is replaced before any key is read. A missing key throws; the node is then
            // cleared and false is returned.
            node = new ShowDataNode();
            node.singerId = Utils.normalizeString(jsonRoot.getString("mTingUid"));
            node.singerName = Utils.normalizeString(jsonRoot.getString("mName"));
            node.singerImageUrl = Utils.normalizeString(jsonRoot.getString("mImageMiddle"));
            node.detailText = Utils.normalizeString(jsonRoot.getString("mDetail"));
            node.albumsTotal = jsonRoot.getInt("mAlbumsTotal");
            node.songsTotal = jsonRoot.getInt("mSongsTotal");

        } catch (Exception ex) {
            ex.printStackTrace();
            node = null;
            return false;
        }

        return true;
    }


    public RequestCallbackListener callback;

    public interface RequestCallbackListener {

        void onLoaded(ShowDataNode node);
    }

    public void setCallback(RequestCallbackListener listener) {

        callback = listener;
    }

    public void requestArtistInfo(String artistId) {

        // artistId is appended to the query as is, without URL encoding.
        String url = "https://" + Urls.apiHost + "/artist/ArtistInfo?uid=" + artistId;
        loadUrl(url);
    }
}
