/*
 * Loads one page of the logged-in user's favorite singers from "/fav/artists" and delivers them as
 * ShowDataNodes on the thread that created the object. requestPage builds the URL with page, limit
 * and the credentials, and the download callback passes the body to parseResponse. That method
 * builds a new list and posts a runnable that swaps it into nodes before running successRunnable.
 * No login, a null or empty body, or a parse error post onFailure.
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

public class FavoriteSingerListRequest {

    public interface RequestCallbackListener {
        public abstract void onSuccess(ArrayList<ShowDataNode> nodes);
        public abstract void onFailure();
    }

    /**
     * Bound to the Looper of the constructing thread; the list swap and every listener call run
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
            // A local list keeps the last delivered list intact until the swap, so a failed parse
            // changes nothing the listener already holds.
            final ArrayList<ShowDataNode> parsedNodes = new ArrayList<ShowDataNode>();
            String jsonStr = new String(responseJson,"UTF-8");
            JSONObject jsonResponse  = new JSONObject(jsonStr);
            JSONArray jArray = jsonResponse.getJSONArray("mItems");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = (JSONObject) jArray.get(i);
                ShowDataNode node = new ShowDataNode();
                node.singerId = Utils.normalizeString(obj.getString("mArtistId"));
                node.singerName = Utils.normalizeString(obj.getString("mArtist"));
                node.singerImageUrl = Utils.normalizeString(obj.getString("mBigThumbnail"));
                node.description = Utils.normalizeString(obj.getString("mInfo"));
                // Only mAlbumTotal is optional (missing or non-numeric gives 0); a missing value
                // for any of the four string keys fails the whole page.
                node.albumsTotal = obj.optInt("mAlbumTotal", 0);

                parsedNodes.add(node);
            }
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

    public void requestFirstPage(Context context) {
        // The first page is page 1 with 20 items.
        requestPage(context, 1, 20);
    }


    public void requestPage(Context context, int page, int limit) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        // Without a login nothing is sent and onFailure is posted.
        if (!loginHelper.hasBduss()) {
            handler.post(failureRunnable);
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("https://");
        stringBuilder.append(Urls.apiHost);
        stringBuilder.append("/fav/artists?f=json");

        stringBuilder.append("&page=");
        stringBuilder.append(page);

        stringBuilder.append("&limit=");
        stringBuilder.append(limit);

        stringBuilder.append("&token=");
        stringBuilder.append(loginHelper.getEncodedBduss());

        stringBuilder.append("&bduss=");
        stringBuilder.append(loginHelper.getBdussOrDefault());

        AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(stringBuilder.toString()), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList result) {
                // The exception argument is never inspected; only a null or empty body decides
                // failure here.
                if (result == null) {
                    handler.post(failureRunnable);
                    return;
                }
                byte[] finalResult = result.getAllByteArray();
                if (finalResult == null || finalResult.length == 0) {
                    handler.post(failureRunnable);
                    return;
                }
                // parseResponse posts its own success or failure, so nothing more is posted after
                // it.
                try {
                    parseResponse(finalResult);
                } catch (Exception e1){
                    e1.printStackTrace();
                }

            }
        });
    }
}
