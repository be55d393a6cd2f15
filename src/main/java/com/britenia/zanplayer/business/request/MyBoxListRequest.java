/*
 * Fetches the logged-in user's first 100 boxes from the API host and delivers them as a
 * ShowDataNode list, or as an error, through a two-method listener. requestBoxList builds a
 * token-bearing URL, downloads it with the shared AsyncHttpClient and hands the body to
 * parseBoxes, which maps each mItems entry to a node. Every outcome, including being logged out,
 * reaches the listener by a post to the Handler of the constructing thread, so results never
 * arrive inline or on the HTTP thread.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBoxListRequest {
    // callback
    public RequestCallbackListener callback;
    /**
     * Tied to the constructing thread's Looper; both notifiers and the list swap run there.
     */
    private Handler handler = new Handler();
    /**
     * Each parse fills a new list, which replaces this one on the handler thread and is handed to
     * onBoxesLoaded, so a later parse leaves the list the caller holds untouched.
     */
    private ArrayList<ShowDataNode> boxes = new ArrayList<ShowDataNode>();
    /**
     * Reads boxes at run time, so it must run after the swap in the task that parseBoxes posts,
     * which calls it directly.
     */
    private Runnable successNotifier = new Runnable() {
        @Override
        public void run() {
            if (callback != null)
                callback.onBoxesLoaded(boxes);
        }
    };
    private Runnable failureNotifier = new Runnable() {
        @Override
        public void run() {
            if(callback != null)
                callback.onError();
        }
    };

    public void setCallback(RequestCallbackListener callback) {
        this.callback = callback;
    }

    public void requestBoxList(final Context context) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);

        // hasn't login
        if (!loginHelper.hasBduss()) {
            // Posted rather than called, so even this immediate failure reaches the listener only
            // after requestBoxList returns.
            handler.post(failureNotifier);
            return;
        }

        // format url
        String url = "https://" + Urls.apiHost + "/box/userbox?" + "f=json&limit=100&offset=0&token=" + loginHelper.getEncodedBduss() + "&bduss="
                + loginHelper.getBdussOrDefault();

        // The download callback runs on the client's own thread, which is why each result is
        // handed over through the Handler.
        AsyncHttpGet get = new AsyncHttpGet(url);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList l) {
                if (l == null) {
                    handler.post(failureNotifier);
                    return;
                }

                byte[] buffer = l.getAllByteArray();
                if (buffer == null || buffer.length == 0) {
                    handler.post(failureNotifier);
                    return;
                }

                try {
                    parseBoxes(buffer);
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    private void parseBoxes(byte[] bytes) {
        try {
            // Filled into a new list, so a parse failure partway leaves the previous list as it
            // was while onError is posted.
            final ArrayList<ShowDataNode> parsed = new ArrayList<ShowDataNode>();

            String jsonStr = new String(bytes, "UTF-8");
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray itemList = jsonObj.getJSONArray("mItems");
            // boxId, boxName, boxCover, addTime and boxStatus are required; a missing one throws,
            // and the whole parse reports onError instead of a partial list.
            for (int i = 0; i < itemList.length(); i++) {
                JSONObject itemObj = (JSONObject) itemList.get(i);
                ShowDataNode oneNode = new ShowDataNode();
                oneNode.boxId = Utils.normalizeString(itemObj.getString("boxId"));
                oneNode.boxName = Utils.normalizeString(itemObj.getString("boxName"));
                oneNode.coverUrl = Utils.normalizeString(itemObj.getString("boxCover"));
                oneNode.boxAddTime = Utils.normalizeString(itemObj.getString("addTime"));
                oneNode.boxStatus = itemObj.getBoolean("boxStatus");
                // optInt returns 0 for a missing or non-numeric songNum, so such a box shows zero
                // songs instead of failing the list.
                oneNode.boxSongCount = itemObj.optInt("songNum", 0);

                // add box
                parsed.add(oneNode);
            }

            // notify
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boxes = parsed;
                    successNotifier.run();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            handler.post(failureNotifier);
        }
    }

    public interface RequestCallbackListener {
        void onBoxesLoaded(ArrayList<ShowDataNode> boxes);

        void onError();
    }
}
