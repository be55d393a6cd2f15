/*
 * Loads radio categories through the cached request base class and flattens them into one
 * ShowDataNode whose childNodes list interleaves category title rows with their channel rows.
 * parseResponse walks mItems, and then each category's own mItems, filling channel fields
 * according to the category id. onRequestFinished hands the root node, or null after a failed
 * parse, to the listener.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioListRequest extends CacheBaseRequest {
    public RequestCallbackListener callback;
    private ShowDataNode category;

    public RadioListRequest(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(byte[] bytes) {
        try {
            String jsonStr = new String(bytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);
            // Replaced on each parse, and cleared to null when the parse fails.
            category = new ShowDataNode();
            // A fresh list on every parse, so a list handed to the listener earlier is not changed
            // by a later load.
            category.childNodes = new ArrayList<ShowDataNode>();

            // parse category
            JSONArray categoryList = jsonObj.getJSONArray("mItems");
            // Order is kept: a category with two channels followed by one with a single channel
            // gives childNodes of title, channel, channel, title, channel.
            for (int i = 0; i < categoryList.length(); i++) {
                JSONObject categoryObj = (JSONObject) categoryList.get(i);
                ShowDataNode oneCategory = new ShowDataNode();
                oneCategory.radioName = Utils.normalizeString(categoryObj.getString("mTitle"));
                // 1: category title row
                oneCategory.itemType = 1;

                // add category
                category.childNodes.add(oneCategory);

                // category id
                int cid = categoryObj.getInt("mCid");

                JSONArray radios = categoryObj.getJSONArray("mItems");
                for (int j = 0; j < radios.length(); j++) {
                    JSONObject radioObj = (JSONObject) radios.get(j);
                    ShowDataNode radioChannel = new ShowDataNode();
                    // The same values 1 and 3 select the song URL in
                    // RadioSongListRequest.requestChannelSongs.
                    radioChannel.radioCid = cid;
                    // 2: channel row
                    radioChannel.itemType = 2;

                    // Entries under category id 1 carry mThumb and mChannelId, and entries under
                    // id 3 carry mAvatar and mArtistId; a channel row in any other category keeps
                    // only its cid and item type.
                    if (cid == 1) {
                        radioChannel.radioName = Utils.normalizeString(radioObj.getString("mName"));
                        radioChannel.radioImage = Utils.normalizeString(radioObj.getString("mThumb"));
                        radioChannel.radioId = Utils.normalizeString(radioObj.getString("mChannelId"));
                    }
                    else {
                        if (cid == 3) {
                            radioChannel.radioName = Utils.normalizeString(radioObj.getString("mName"));
                            radioChannel.radioImage = Utils.normalizeString(radioObj.getString("mAvatar"));
                            radioChannel.radioId = Utils.normalizeString(radioObj.getString("mArtistId"));
                        }
                    }

                    // add channel
                    category.childNodes.add(radioChannel);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            category = null;
            return false;
        }
        // Reached only when parsing completes.
        return true;
    }

    @Override
    protected void onRequestFinished(boolean isLoadFromCache, int errorCode) {
        if (callback != null) {
            callback.onCategoryLoaded(category);
        }
    }

    public void setCallback(RequestCallbackListener callback) {
        this.callback = callback;
    }

    public void requestCategories() {
        String url = "https://" + Urls.apiHost + "/radio/categories?f=json";
        loadUrl(url);
    }

    public interface RequestCallbackListener {
        void onCategoryLoaded(ShowDataNode category);
    }
}
