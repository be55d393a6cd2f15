/*
 * Loads pages of filtered videos from the API's JSON filter list and shows them in a grid whose
 * rows each hold getColumnCount() items. loadPage starts an asynchronous HTTP GET, and its
 * callback parses the reply into pendingItems. updateRunnable, posted to the handler, moves those
 * items into displayItems, refreshes the view and reports the outcome through AdapterListener.
 * Call applyFilter first: it clears the grid and loads page 1. After that, loadNextPage fetches
 * each further page in turn.
 */
package com.britenia.zanplayer.business.filterpage;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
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
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.CustomerLayoutAdapter;
import com.britenia.zanplayer.view.ExpandableEllipsizeText;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideosListAdapter extends CustomerLayoutAdapter {

    /**
     * Callers receive these callbacks from updateRunnable, after each page is loaded, and from the
     * click listener that bindColumn attaches to each visible cell.
     */
    public interface AdapterListener {

        /**
         * 在一页数据加载结束时调用
         *
         * @param page
         *            加载的页码，从1开始
         * @param hasMore
         *            是否还有更多数据可以加载
         * @param state
         *            加载数据的状态，0表示成功，负数表示失败
         */
        public void onPageLoaded(int page, boolean hasMore, int state);

        /**
         * 在选中显示的列表的其中一项时调用
         *
         * @param item
         */
        public void onItemClick(ShowDataNode item);
    }

    /**
     * onColumnCreated stores these cached child views as the column view's tag, and bindColumn
     * reads them back so it does not have to look them up again.
     */
    private static class GridPosterHolder {
        TXImageView icon;
        TextView title;
        TextView subtitle;
        TextView hits;
        TextView duration;
    }


    public AdapterListener listener;
    /**
     * Holds parsed items until updateRunnable publishes them. The HTTP callback and the handler
     * thread both use it, so every access locks on the list itself.
     */
    private ArrayList<ShowDataNode> pendingItems = new ArrayList<ShowDataNode>();
    /**
     * Items the grid is currently showing. Only updateRunnable and applyFilter change this list.
     */
    private ArrayList<ShowDataNode> displayItems = new ArrayList<ShowDataNode>();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * adapter.
     */
    private Handler handler = new Handler();
    /**
     * The page number the next load will request. Loading uses the value and then increments it,
     * so it is always one ahead of the page in flight.
     */
    private int nextPage = 1;
    FragmentFilterVideos fragment = null;
    /**
     * Extra query parameters added unchanged to the request URL after an "&".
     */
    public String filterString = "";
    private boolean hasMore = true;
    /**
     * 0 after a successful parse, -1 after a failed or empty response.
     */
    private int loadState = 0;

    public VideosListAdapter(FragmentFilterVideos fragment) {
        super(fragment.getContext());
        this.fragment = fragment;
        initLayout();
    }

    private void initLayout() {
        setLayoutId(R.layout.listitem_list_row_video);
        setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2});
        setLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (5 * DeviceUtils.density));
        setItemPadding((int) (4 * DeviceUtils.density));
    }


    private boolean isGridMode() {
        return true;
    }

    /**
     * Marks the load finished, then adds pending items to the end of displayItems. It then tells
     * the listener which page ended, for example page 1 once nextPage has moved on to 2.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            loadFinished = true;
            synchronized (pendingItems) {
                if (!pendingItems.isEmpty()) {
                    displayItems.addAll(pendingItems);
                    pendingItems.clear();
                }
            }
            VideosListAdapter.this.notifyDataSetChanged();
            if (VideosListAdapter.this.listener != null) {
                VideosListAdapter.this.listener.onPageLoaded(VideosListAdapter.this.nextPage - 1, VideosListAdapter.this.hasMore,
                    VideosListAdapter.this.loadState);
            }
        }
    };


    /**
     * Decodes the bytes as UTF-8 JSON and builds one ShowDataNode per element of "mItems". If a
     * later item fails to parse, the items already added stay pending and are still shown, but
     * loadState stays at -1.
     */
    private void parseResponse(byte[] response) {
        try {
            String content = new String(response, "UTF-8");
            JSONObject result = new JSONObject(content);

            JSONArray items = result.getJSONArray("mItems");
            // The request asks for 14 items per page, so a shorter page is the last one. A full
            // page of 14 leaves hasMore true even when nothing follows; the next, empty page then
            // sets it to false.
            if(items.length()<14) {
                hasMore = false;
            }else{
                hasMore = true;
            }
            synchronized (pendingItems) {
                pendingItems.clear();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject node = (JSONObject)items.get(i);
                    ShowDataNode data = new ShowDataNode();
                    data.videoId = String.valueOf(node.getInt("mVideoId"));
                    data.hits  = Utils.normalizeString(node.getString("mVideoHits"));
                    data.videoDuration  = Utils.normalizeString(node.getString("mDuration"));
                    data.videoTitle  = Utils.normalizeString(node.getString("mTitle"));
                    data.singerName  = Utils.normalizeString(node.getString("mAuthor"));
                    data.videoImageUrl = Utils.normalizeString(node.getString("mPicBig"));
                    data.title = data.videoTitle;
                    pendingItems.add(data);
                }
            }
            loadState = 0;
            // Success still goes through the handler, so displayItems and the view are only
            // changed on the handler's thread.
            handler.post(updateRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(updateRunnable);
        }
    }


    /**
     * Returns rows, not items, rounding up. With two columns, 5 items give 5/2 = 2 rows, plus one
     * more for the remainder, which makes 3.
     */
    @Override
    public int getCount() {
        int cnt = 0;
        if (isGridMode()) {
            int size = displayItems != null ? displayItems.size() : 0;
            cnt = size / getColumnCount();
            if ((size % getColumnCount()) > 0) {
                cnt++;
            }
        } else {
            cnt = displayItems != null ? displayItems.size() : 0;
        }
        return cnt;
    }

    Future<ByteBufferList> currentRequest = null;
    /**
     * Reset to true only by updateRunnable. A later loadPage uses it to tell whether the previous
     * request is still in progress.
     */
    boolean loadFinished = true;

    public void loadPage(int page) {
        String url = "https://" + Urls.apiHost + "/video/filterlist?f=json"+"&size=14"+  "&" + "page=" + page + "&" + filterString;
        // Cancels any request still in progress, drops its queued update and its parsed items, so
        // a stale page cannot be added after the newer one.
        if (!loadFinished && currentRequest != null) {
            currentRequest.cancel();
            handler.removeCallbacks(updateRunnable);
            synchronized (pendingItems) {
                pendingItems.clear();
            }
        }
        loadFinished = false;

        currentRequest = AsyncHttpClient
            .getDefaultInstance()
            .executeByteBufferList(new AsyncHttpGet(url),
                new AsyncHttpClient.DownloadCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList result) {
                        // Assumes failure first. Only parseResponse sets success and the real
                        // hasMore value, so any null, empty or unparsable reply is reported as
                        // state -1 with no more pages.
                        VideosListAdapter.this.loadState = -1;
                        VideosListAdapter.this.hasMore = false;
                        if (result == null) {
                            handler.post(VideosListAdapter.this.updateRunnable);
                            return;
                        }
                        byte[] bytes = result.getAllByteArray();
                        if (bytes != null && bytes.length != 0) {
                            try {
                                parseResponse(bytes);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                handler.post(VideosListAdapter.this.updateRunnable);
                            }
                        } else {
                            handler.post(VideosListAdapter.this.updateRunnable);
                        }

                    }
                });
    }

    @Override
    public ShowDataNode getItem(int position) {
        return displayItems == null ? null : displayItems.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }


    /**
     * Runs once for each new column view and attaches a holder to it. bindColumn skips any view
     * that has no holder.
     */
    @Override
    public void onColumnCreated(View view) {
        if (view == null) return ;
        GridPosterHolder holder = new GridPosterHolder();
        holder.icon = (TXImageView) view.findViewById(R.id.item_icon);
        holder.hits = (TextView) view.findViewById(R.id.video_hits);
        holder.duration= (TextView) view.findViewById(R.id.duration);
        holder.title = (ExpandableEllipsizeText) view.findViewById(R.id.item_title);
        holder.subtitle = (TextView) view.findViewById(R.id.item_subtitle);
        view.setTag(holder);
    }

    @Override
    public void bindColumn(View view, int row, int col) {
        if (view == null || view.getTag() == null) return ;

        // Turns the grid position into an item index. With two columns, row 2 and column 1 give
        // index 5. If there are only 5 items, that cell is hidden.
        int index = row * getColumnCount() + col;
        GridPosterHolder holder = (GridPosterHolder) view.getTag();
        if (index < displayItems.size()) {
            view.setVisibility(View.VISIBLE);
            final ShowDataNode node = getItem(index);
            if (node != null) {
                holder.icon.loadImageWithOptions(node.videoImageUrl, ImageView.ScaleType.CENTER_CROP,R.drawable.bg_empty_video, true);
                holder.title.setText(node.title);
                holder.hits.setText(node.hits);
                holder.duration.setText(node.videoDuration);
                holder.subtitle.setText(node.singerName);
                holder.subtitle.setVisibility(View.VISIBLE);
            }
            // The listener captures this cell's node, which may be null, and passes it to
            // onItemClick.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(node);
                    }
                }
            });

        } else {
            // Hides the empty slots at the end of a last row that is not full.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the current nextPage, then moves the counter on to the following page.
     */
    void loadNextPage() {
        loadPage(nextPage++);
    }

    void applyFilter(String filterString){
        // A null or empty argument keeps the previous filter while the grid is still reset and
        // page 1 is reloaded.
        if (filterString != null && !filterString.isEmpty()) {
            this.filterString = filterString;
        }
        this.displayItems.clear();
        this.notifyDataSetChanged();
        this.nextPage = 1;
        this.loadPage(nextPage ++);
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

}
