/*
 * Fetches one page of songs that match a filter from /song/filterlist, 15 per page. It passes them
 * to a listener as ShowDataNode items, with a flag for whether more pages may follow.
 * loadFilteredSongs sends the GET, the download callback hands a non-empty body to parseNodes, and
 * parseNodes fills the shared nodes list and posts success or failure to the handler. No login is
 * involved, and the listener runs on the thread that built the instance.
 */
package com.britenia.zanplayer.business.request;

import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterSongListRequest {

    private Handler handler = new Handler();

    public interface RequestCallbackListener {
        void onSongsLoaded(ArrayList<ShowDataNode> nodes, boolean more);
        void onError();
    }

    public RequestCallbackListener listener;

    private ArrayList<ShowDataNode> nodes = new ArrayList<>();
    /**
     * Starts true and is set only by a successful parse, so a failed parse leaves the previous
     * value in place.
     */
    private boolean hasMore = true;
    private Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onSongsLoaded(nodes, hasMore);
            }
        }
    };
    private Runnable failureRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError();
            }
        }
    };

    private void parseNodes(byte[] _data) {
        try {
            // The same list is cleared and refilled on every load, so a list a listener kept
            // changes on the next parse. A failure part way through leaves a partial list.
            nodes.clear();
            String jsonStr = new String(_data, "UTF-8");
            JSONObject obj = new JSONObject(jsonStr);
            JSONArray items = obj.getJSONArray("mItems");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item =  (JSONObject)items.get(i);
                ShowDataNode node = new ShowDataNode();
                // The id must be numeric because it is read with getInt and turned back into text;
                // a value of 1024 becomes "1024", and a non-numeric id fails the whole page.
                node.songId = String.valueOf(item.getInt("mSongId"));
                node.songName = Utils.normalizeString(item.getString("mTitle"));
                // The singer name comes from the mAuthor key here, not from mArtist as in the
                // other list parsers.
                node.singerName = Utils.normalizeString(item.getString("mAuthor"));
                node.albumName = Utils.normalizeString(item.getString("mAlbum"));
                node.title = node.songName;
                nodes.add(node);
            }
            // A page shorter than the requested size of 15 is the last one.
            hasMore = items.length() >= 15;
            handler.post(successRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(failureRunnable);
        }
    }

    public void loadFilteredSongs(String pageOffset, String filter) {
        String urlStr = "https://" + Urls.apiHost + "/song/filterlist?f=json&size=15";
        // pageOffset is sent as given. filter is appended after an ampersand as it stands, so it
        // must carry its own key=value pairs.
        urlStr += "&page=" + pageOffset + "&" + filter;
        AsyncHttpGet get = new AsyncHttpGet(urlStr);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                // The exception argument is not read. A null buffer or an empty body is what
                // counts as a failed download.
                if (byteBufferList == null) {
                    handler.post(failureRunnable);
                    return;
                }

                byte[] data = byteBufferList.getAllByteArray();
                if (data == null || data.length == 0) {
                    handler.post(failureRunnable);
                    return;
                }

                try {
                    parseNodes(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void setListener(RequestCallbackListener listener) {
        this.listener = listener;
    }
}
