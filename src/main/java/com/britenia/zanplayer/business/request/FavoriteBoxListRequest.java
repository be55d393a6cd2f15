/*
 * Fetches the logged-in user's favorite boxes from "/fav/boxes" and delivers them as ShowDataNodes
 * on the thread that created the object. The download callback hands the body to parseResponse.
 * That method builds a new list and posts a runnable that swaps the list into nodes and then runs
 * successRunnable, so the field is written only on the handler thread. No login, a null or empty
 * body, or a parse error post onFailure instead.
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

public class FavoriteBoxListRequest {

    public interface RequestCallbackListener {
        public abstract void onSuccess(ArrayList<ShowDataNode> nodes);
        public abstract void onFailure();
    }

    /**
     * Bound to the Looper of the constructing thread; all listener calls and the list swap run
     * there.
     */
    private Handler handler = new Handler();
    /**
     * The list last passed to onSuccess; each response is parsed into a new list that replaces it.
     */
    private ArrayList<ShowDataNode> nodes = new ArrayList<ShowDataNode>();
    public RequestCallbackListener requestListener;

    public void setRequestListener(RequestCallbackListener requestListener) {
        this.requestListener = requestListener;
    }

    private Runnable successRunnable = new Runnable() {
        public void run() {
            if (requestListener != null) {
                requestListener.onSuccess(nodes);
            }
        }
    };

    private Runnable failureRunnable = new Runnable() {
        public void run() {
            if (requestListener != null) {
                requestListener.onFailure();
            }
        }
    };

    private void parseResponse(byte[] responseJson) {
        try {
            // Parsing into a local list leaves the previously delivered list untouched; an error
            // halfway through leaves nodes exactly as it was.
            final ArrayList<ShowDataNode> parsedNodes = new ArrayList<ShowDataNode>();
            String jsonStr = new String(responseJson,"UTF-8");
            JSONObject jsonResponse  = new JSONObject(jsonStr);
            JSONArray jArray = jsonResponse.getJSONArray("mItems");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = (JSONObject) jArray.get(i);
                ShowDataNode node = new ShowDataNode();
                node.boxId = Utils.normalizeString(obj.getString("boxId"));
                node.boxName = Utils.normalizeString(obj.getString("boxName"));
                node.coverUrl = Utils.normalizeString(obj.getString("boxCover"));
                node.boxAddTime = Utils.normalizeString(obj.getString("addTime"));
                // getBoolean accepts a JSON boolean or the strings "true"/"false" in any case; any
                // other value throws and fails the whole response.
                node.boxStatus = obj.getBoolean("boxStatus");

                // songNum is optional: a missing or non-numeric value gives 0 instead of failing
                // the response.
                node.boxSongCount = obj.optInt("songNum", 0);
                parsedNodes.add(node);
            }
            // The swap runs on the handler thread just before successRunnable, so the listener
            // receives the newly parsed list.
            handler.post(new Runnable() {
                public void run() {
                    nodes = parsedNodes;
                    successRunnable.run();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            handler.post(failureRunnable);
        }
    }

    public void requestBoxes(Context context) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        // Without a login nothing is sent and onFailure is posted.
        if (!loginHelper.hasBduss()) {
            handler.post(failureRunnable);
            return;
        }
        // Sends no page or limit parameters, unlike the album and singer list requests.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("https://");
        stringBuilder.append(Urls.apiHost);
        stringBuilder.append("/fav/boxes");

        stringBuilder.append("?token=");
        stringBuilder.append(loginHelper.getEncodedBduss());

        stringBuilder.append("&bduss=");
        stringBuilder.append(loginHelper.getBdussOrDefault());

        AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(stringBuilder.toString()), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList result) {
                if (result == null) {
                    handler.post(failureRunnable);
                    return;
                }
                byte[] finalResult = result.getAllByteArray();
                if (finalResult == null || finalResult.length == 0) {
                    handler.post(failureRunnable);
                    return;
                }
                // parseResponse posts its own success or failure, so nothing is posted after it
                // here.
                try {
                    parseResponse(finalResult);
                } catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        });
    }
}
