/*
 * Fetches a filtered list of songs from the remote API fifteen entries per page, and shows each
 * song as a row with cover, title, album, singer and a video button shown only for songs that have
 * a video. applyFilter and loadNextPage call loadPage, whose download callback passes the body to
 * parseResponse. parseResponse fills the loadedItems buffer and posts loadDoneTask, which merges
 * the buffer into items on the handler's thread and notifies the AdapterListener. Paging stops
 * once a page has fewer than 15 songs or page 10 has been parsed. A parse error drops any songs
 * already read from that response, so a failed page adds nothing to the list.
 */
package com.britenia.zanplayer.business.filterpage;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlario.android.R;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.CustomerLayoutAdapter;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongListAdapter extends CustomerLayoutAdapter {

    /**
     * Cached views of one row kept as its tag; coverView and mvButton are null-checked before use,
     * so the layout may lack them.
     */
    public static final class ViewHolder {
        public TXImageView coverView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView threeTitleView;
        public Button mvButton;
        public int position;
    }

    /**
     * Buffer for one parsed page, written from the download callback and drained by loadDoneTask;
     * every access locks on this list.
     */
    private ArrayList<ShowDataNode> loadedItems = new ArrayList<ShowDataNode>();
    /**
     * Songs shown in the list; only loadDoneTask appends and only applyFilter clears.
     */
    private ArrayList<ShowDataNode> items = new ArrayList<ShowDataNode>();
    /**
     * Built with the constructing thread's Looper, so loadDoneTask runs on that thread rather than
     * the callback's.
     */
    private Handler handler = new Handler();

    /**
     * Next page loadNextPage will fetch; parseResponse also reads it to cap paging at ten pages.
     */
    private int pageNumber = 1;

    FragmentFilterSong fragment = null;
    /**
     * Added verbatim after '&' in the request URL, without encoding.
     */
    public String filterString = "";

    public interface AdapterListener {
        /* error: -1 on failure, 0 on success */
        void onPageLoaded(int pageIndex, boolean hasMore, int error);
        void onItemClick(ShowDataNode item);
    }

    /**
     * onCompleted resets these to false and -1 when a response arrives; only a successful parse
     * sets them otherwise, so loadDoneTask reports every other outcome as a failure.
     */
    private boolean hasMore = true;
    private int loadStatus = 0;

    public SongListAdapter(FragmentFilterSong fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    /**
     * Marks the adapter idle, moves the buffered page into items, redraws and reports; after
     * applyFilter loads page 1, the listener gets pageIndex 1.
     */
    private Runnable loadDoneTask = new Runnable() {
        public void run() {

            idle = true;
            synchronized (loadedItems) {
                if (!loadedItems.isEmpty()) {
                    items.addAll(loadedItems);
                }
                loadedItems.clear();
            }

            notifyDataSetChanged();

            if (listener != null) {
                listener.onPageLoaded(pageNumber - 1, hasMore, loadStatus);
            }
        }
    };

    /**
     * Returns null instead of a view for a position outside items or a null entry; a recycled
     * convertView is expected to carry its ViewHolder tag.
     */
    private View bindItemView(int position, View convertView, ViewGroup parent) {
        if (position < 0 || position >= items.size()) {
            return null;
        }

        final ShowDataNode item = items.get(position);

        if (item == null) {
            return null;
        }

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.view_show_template_song, null);
            holder.coverView = (TXImageView) convertView.findViewById(R.id.image);
            holder.titleView = (TextView) convertView.findViewById(androidx.media.R.id.title);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
            holder.threeTitleView = (TextView) convertView.findViewById(R.id.threetitle);
            holder.mvButton = (Button) convertView.findViewById(R.id.button_mv);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.position = position;

        if (holder.coverView != null) {
            // Shows a default image until the cover loads.
            holder.coverView.loadImageWithOptions(item.coverUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
        }

        if (holder.mvButton != null) {
            // Visibility is set on every bind, so a recycled row's button matches the song it now
            // shows.
            holder.mvButton.setVisibility(TextUtils.isEmpty(item.videoId) ? View.GONE : View.VISIBLE);
            // holder is reassigned above, so the click listener needs this final copy.
            final ViewHolder finalHolder = holder;
            holder.mvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = item.videoId;
                    if (id != null && !id.isEmpty()) {
                        String mvUrl = String.format("https://" + Urls.mainHost + "/video/%s.html", item.videoId);
                        VideoWebActivity.launch(context, mvUrl, item.songName, "");
                    } else {
                        // With no id at click time, the click only hides the button.
                        finalHolder.mvButton.setVisibility(View.GONE);
                    }
                }
            });
        }
        holder.titleView.setText(item.songName);
        holder.subtitleView.setText(item.albumName);
        // The singer line gets a " - " prefix before the name.
        holder.threeTitleView.setText(" - " + item.singerName);

        // Reattached on each bind so a recycled row reports the song it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    listener.onItemClick(item);
                }
            }
        });

        return convertView;
    }

    private void parseResponse(byte[] jsonByte) {
        String jsonString;
        try {
            jsonString = new String(jsonByte, "UTF-8");
            JSONObject root = new JSONObject(jsonString);
            JSONArray items = root.getJSONArray("mItems");

            // A full page has 15 songs, as requested by size=15; a shorter page, say 12, ends
            // paging.
            if (items.length() < 15) {
                hasMore = false;
            } else {
                hasMore = true;
            }

            // loadNextPage has already moved pageNumber past the page being parsed, so when page
            // 10 arrives pageNumber is 11 and hasMore turns false. loadNextPage therefore reaches
            // at most 10 pages, or 150 songs.
            if (pageNumber > 10) {
                hasMore = false;
            }

            synchronized (loadedItems) {
                loadedItems.clear();
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = (JSONObject) items.get(i);
                    ShowDataNode songInfo = new ShowDataNode();
                    // getInt and getString throw when a key is missing, which sends control to the
                    // catch below.
                    songInfo.songId = String.valueOf(item.getInt("mSongId"));
                    songInfo.songName = Utils.normalizeString(item.getString("mTitle"));
                    songInfo.singerName = Utils.normalizeString(item.getString("mAuthor"));
                    songInfo.albumName = Utils.normalizeString(item.getString("mAlbum"));
                    songInfo.coverUrl = Utils.normalizeString(item.getString("mPicBig"));
                    songInfo.videoId = Utils.normalizeString(item.getString("mSongVideoId"));
                    songInfo.title = songInfo.songName;

                    loadedItems.add(songInfo);
                }
            }

            // hasMore is already set from the count and page cap; this marks success.
            loadStatus = 0;
            handler.post(loadDoneTask);
        } catch(Exception e) {
            e.printStackTrace();
            // Songs parsed before the error are dropped and hasMore is forced false. loadStatus
            // keeps the -1 set in onCompleted, so the listener sees a failed last page that added
            // nothing.
            synchronized (loadedItems) {
                loadedItems.clear();
            }
            hasMore = false;
            handler.post(loadDoneTask);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindItemView(position, convertView, parent);
    }

    /**
     * A request still in flight is cancelled, its queued loadDoneTask removed and its buffered
     * songs cleared before the new one starts.
     */
    public void loadPage(int page) {
        String url = "https://" + Urls.apiHost + "/song/filterlist?f=json&size=15&page=" + page + "&" + filterString;
        if (!idle && loadRequest != null) {
            loadRequest.cancel();
            handler.removeCallbacks(loadDoneTask);
            synchronized (loadedItems) {
                loadedItems.clear();
            }
        }
        // Stays false until loadDoneTask runs; meanwhile the next loadPage call treats loadRequest
        // as in flight.
        idle = false;
        loadRequest = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                // The exception argument is never read; a missing or empty body posts loadDoneTask
                // directly with these failure values.
                loadStatus = -1;
                hasMore = false;
                if (byteBufferList == null) {
                    handler.post(loadDoneTask);
                    return;
                }

                byte[] jsonByte = byteBufferList.getAllByteArray();
                if (jsonByte == null || jsonByte.length == 0) {
                    handler.post(loadDoneTask);
                    return;
                }

                try {
                    parseResponse(jsonByte);
                }catch (Exception exp){
                    exp.printStackTrace();
                    handler.post(loadDoneTask);
                }
            }
        });
    }

    /**
     * Set through setListener; while null, page reports and row clicks are dropped.
     */
    AdapterListener listener;

    @Override
    public ShowDataNode getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Kept so a later loadPage can cancel it while idle is false.
     */
    Future<ByteBufferList> loadRequest = null;
    // true while no request is in flight
    boolean idle = true;

    /**
     * Fetches the current page, then advances the counter: with pageNumber 2, page 2 is fetched
     * and pageNumber becomes 3.
     */
    void loadNextPage() {
        loadPage(pageNumber++);
    }

    /**
     * A null or empty argument keeps the previous filterString, so applyFilter("") reloads the
     * current filter from page 1.
     */
    void applyFilter(final String strFilterString) {
        if (strFilterString != null && !strFilterString.isEmpty()) {
            filterString = strFilterString;
        }

        // The list is emptied and redrawn before page 1 of the new filter is requested.
        items.clear();
        notifyDataSetChanged();

        // page 1 is requested below, so the next page is 2
        pageNumber = 1 + 1;
        loadPage(1);
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }
}
