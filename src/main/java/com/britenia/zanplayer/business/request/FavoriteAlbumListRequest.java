/*
 * Loads one page of the logged-in user's favorite albums and delivers them as ShowDataNodes on the
 * thread that created the object. requestPage builds a GET URL with page, limit and the login
 * credentials. The async client downloads the body, and parseResponse fills the shared nodes list
 * from "mItems" and posts either the success or the failure runnable through the Handler. No
 * stored login, a null or empty body, or a parse error each end in onFailure.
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

public class FavoriteAlbumListRequest {

    public interface RequestCallbackListener {
        public abstract void onSuccess(ArrayList<ShowDataNode> nodes);
        public abstract void onFailure();
    }

    /**
     * A Handler made with no arguments binds to the Looper of the constructing thread, so this
     * object must be created on a thread that has one; all listener calls run there.
     */
    private Handler handler = new Handler();
    /**
     * Filled on the HTTP client's callback thread and handed to onSuccess on the handler thread;
     * the same instance is passed on every success.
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

    /**
     * Catches every error itself, so each call posts exactly one of the two runnables; a single
     * item missing any of the five keys fails the whole page.
     */
    private void parseResponse(byte[] responseJson) {
        try {
            nodes.clear();
            String jsonStr = new String(responseJson,"UTF-8");
            JSONObject jsonResponse  = new JSONObject(jsonStr);
            JSONArray jArray = jsonResponse.getJSONArray("mItems");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = (JSONObject) jArray.get(i);
                ShowDataNode node = new ShowDataNode();
                node.albumId = Utils.normalizeString(obj.getString("mAlbumId"));
                node.albumName = Utils.normalizeString(obj.getString("mAlbum"));
                node.singerId = Utils.normalizeString(obj.getString("mArtistUid"));
                node.singerName = Utils.normalizeString(obj.getString("mArtist"));
                node.coverUrl = Utils.normalizeString(obj.getString("mBigThumbnail"));
                nodes.add(node);
            }
            handler.post(successRunnable);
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
        // With no stored login nothing is sent, and onFailure is still posted so the caller gets
        // an answer.
        if (!loginHelper.hasBduss()) {
            handler.post(failureRunnable);
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("https://");
        stringBuilder.append(Urls.apiHost);
        stringBuilder.append("/fav/albums?f=json");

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
                // failure at this point.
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
                // it here.
                try {
                    parseResponse(finalResult);
                } catch (Exception e1){
                    e1.printStackTrace();
                }

            }
        });
    }
}
