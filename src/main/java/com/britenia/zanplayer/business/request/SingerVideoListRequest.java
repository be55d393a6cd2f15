/*
 * Fetches one page of a singer's video list from the API host and turns the JSON reply into
 * ShowDataNode entries. A caller sets a listener, then calls requestVideos or requestVideosFrom,
 * which build the paging URL and pass it to the inherited loadUrl. parseResponse fills the shared
 * nodes list and totalCount, which onRequestFinished and getTotalCount later read.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingerVideoListRequest extends CacheBaseRequest {
    public interface RequestCallbackListener {
        void onVideoListLoaded(ArrayList<ShowDataNode> videoList, boolean fromCache, int responseCode);
    }

    private ArrayList<ShowDataNode> nodes = new ArrayList<>();
    /**
     * -1 means no total is known: it is the start value, the value reset at each parse, and the
     * default when the reply lacks mNum.
     */
    private int totalCount = -1;

    public RequestCallbackListener callback;

    @Override
    protected void onRequestFinished(boolean fromCache, int responseCode) {
        // Passes the live nodes list, not a copy; the next parseResponse clears it, so a listener
        // that keeps the list must copy it.
        if (callback != null) {
            callback.onVideoListLoaded(nodes, fromCache, responseCode);
        }
    }

    public SingerVideoListRequest(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(byte[] response) {
        try {
            // Each parse starts from an empty list and an unknown total, so results from an
            // earlier page never mix in.
            nodes.clear();
            totalCount = -1;
            String json_str = new String(response, "UTF-8");
            JSONObject json_obj = new JSONObject(json_str);

            totalCount = json_obj.optInt("mNum", -1);

            // getJSONArray, getString and the cast below throw on a missing key or a non-object
            // item; the catch then ends the loop, keeping the nodes added so far.
            JSONArray items_arr = json_obj.getJSONArray("mItems");

            for (int i = 0; i < items_arr.length(); ++ i) {
                JSONObject item_obj = (JSONObject) items_arr.get(i);
                ShowDataNode node = new ShowDataNode();

                node.videoId = Utils.normalizeString(item_obj.getString("videoId"));
                node.videoTitle = Utils.normalizeString(item_obj.getString("videoName"));
                node.videoImageUrl = Utils.normalizeString(item_obj.getString("videoCover"));
                node.videoDuration = Utils.normalizeString(item_obj.getString("duration"));
                node.hits = Utils.normalizeString(item_obj.getString("videoHits"));

                nodes.add(node);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Returns true even when parsing failed, so a bad reply shows up only as an empty or short
        // list.
        return true;
    }

    public void requestVideos(String singerId, int requestCount) {
        // Offset 0, so this asks for the first page.
        requestVideosFrom(singerId, 0, requestCount);
    }

    public void requestVideosFrom(String singerId, int from, int requestCount) {
        // For example singerId 42, from 20 and requestCount 10 give the path
        // artist/VideoList?offset=20&limit=10&artistid=42 on Urls.apiHost.
        String url = "https://" + Urls.apiHost + "/artist/VideoList?offset=" + from + "&limit=" + requestCount + "&artistid=" + singerId;
        loadUrl(url);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setCallbackListener(RequestCallbackListener callback) {
        this.callback = callback;
    }
}
