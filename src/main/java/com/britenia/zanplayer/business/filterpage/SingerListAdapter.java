/*
 * Fetches a filtered list of singers from the remote API fifteen entries per page and shows them
 * as a grid of poster cells, several to a row, through CustomerLayoutAdapter's column callbacks.
 * Loading goes from loadPage to the download callback, then to parseResponse, which fills the
 * loadedItems buffer. loadDoneTask then merges that buffer into items on the handler's thread and
 * notifies the AdapterListener. Drawing works in rows: getCount turns the singer count into a row
 * count, onColumnCreated tags each cell with a GridPosterHolder, and bindColumn maps a row and
 * column to a singer. setupLayout runs in the constructor to register the row layout, its cell ids
 * and spacing.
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

public class SingerListAdapter extends CustomerLayoutAdapter {

    /**
     * Buffer for one parsed page, written from the download callback and drained by loadDoneTask;
     * every access locks on this list.
     */
    private ArrayList<ShowDataNode> loadedItems = new ArrayList<ShowDataNode>();
    /**
     * Singers shown in the grid; only loadDoneTask adds to it and only applyFilter clears it.
     */
    private ArrayList<ShowDataNode> items = new ArrayList<ShowDataNode>();
    /**
     * Built with the constructing thread's Looper, so loadDoneTask runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Next page loadNextPage will fetch; loadDoneTask reports pageNumber - 1.
     */
    private int pageNumber = 1;

    FragmentFilterSinger fragment = null;
    /**
     * Added verbatim as extra query text after '&' in the request URL, without encoding.
     */
    public String filterString = "";

    public interface AdapterListener {
        /* error: -1 on failure, 0 on success */
        void onPageLoaded(int pageIndex, boolean hasMore, int error);
        /**
         * Called with the item captured when the cell was last bound, which may be null if that
         * entry was null.
         */
        void onItemClick(ShowDataNode item);
    }

    /**
     * Reset to false and -1 whenever a response arrives; only a successful parse changes them, so
     * loadDoneTask reports any other outcome as a failure.
     */
    private boolean hasMore = true;
    private int loadStatus = 0;

    public SingerListAdapter(FragmentFilterSinger fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;

        setupLayout();
    }

    /**
     * Registers the row layout and the three cell ids inside it. Spacing values are dp scaled by
     * DeviceUtils.density and truncated to int, so at a density of 2.0 the spacing passed is 10
     * pixels and the padding 8.
     */
    private void setupLayout() {
        setLayoutId(R.layout.listitem_singer_list_row);
        setItemIds(new int[] {
                R.id.itemLayout1,
                R.id.itemLayout2,
                R.id.itemLayout3,
        });

        setLayoutMode(-2, (int)(5 * DeviceUtils.density));
        setItemPadding((int)(4 * DeviceUtils.density));
    }

    /**
     * Returns true, so getCount always takes its row-counting branch.
     */
    private boolean isGridLayout() {
        return true;
    }

    /**
     * Views of one grid cell, made once in onColumnCreated and kept as that cell's tag.
     */
    private static class GridPosterHolder {
        TXImageView posterView;
        TextView titleView;
        TextView subtitleView;
    }

    /**
     * Marks the adapter idle, appends the buffered page to items, redraws the grid, then reports;
     * when page 1 arrives after applyFilter, the listener gets pageIndex 1.
     */
    private Runnable loadDoneTask = new Runnable() {
        public void run() {

            idle = true;

            synchronized (loadedItems) {
                if (!loadedItems.isEmpty()) {
                    items.addAll(loadedItems);
                    loadedItems.clear();
                }
            }

            notifyDataSetChanged();

            if (listener != null) {
                listener.onPageLoaded(pageNumber - 1, hasMore, loadStatus);
            }
        }
    };

    private void parseResponse(byte[] jsonByte) {
        String jsonString;
        try {
            jsonString = new String(jsonByte, "UTF-8");
            JSONObject root = new JSONObject(jsonString);
            JSONArray items = root.getJSONArray("mItems");

            // A full page has 15 entries, as requested by size=15; a short page such as 7 entries
            // ends paging.
            if (items.length() < 15) {
                hasMore = false;
            } else {
                hasMore = true;
            }

            synchronized (loadedItems) {
                loadedItems.clear();
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = (JSONObject) items.get(i);
                    ShowDataNode singerInfo = new ShowDataNode();
                    // getInt and getString throw when a key is absent, which sends control to the
                    // catch below.
                    singerInfo.singerId = String.valueOf(item.getInt("mTingUid"));
                    singerInfo.singerName = Utils.normalizeString(item.getString("mName"));
                    singerInfo.singerImageUrl = Utils.normalizeString(item.getString("mAvatarSmall"));
                    singerInfo.albumsTotal = item.getInt("mAlbumTotal");
                    singerInfo.songsTotal = item.getInt("mSongsTotal");
                    singerInfo.videosTotal = item.getInt("mVideosTotal");
                    // The title shown in the grid is the singer name.
                    singerInfo.title = Utils.normalizeString(singerInfo.singerName);

                    loadedItems.add(singerInfo);
                }
            }

            // hasMore already reflects the entry count; this marks the load as successful.
            loadStatus = 0;
            handler.post(loadDoneTask);
        } catch(Exception e) {
            // loadDoneTask still runs, so the listener is told the load ended, with the -1 status
            // set in onCompleted.
            e.printStackTrace();
            handler.post(loadDoneTask);
        }
    }

    @Override
    public void bindColumn(View view, int postion, int column) {
        // Cells without a holder tag are skipped, so a cell must pass through onColumnCreated
        // before it can show data.
        if (view == null || view.getTag() == null) return;

        // Row index times column count plus column: with 3 columns, row 2, column 1 maps to item
        // 7.
        final int itemIndex = postion * getColumnCount() + column;
        GridPosterHolder holder = (GridPosterHolder) view.getTag();

        // Cells past the end of items, which only occur in the last row, are hidden instead of
        // left showing an older singer.
        if (itemIndex < items.size()) {

            view.setVisibility(View.VISIBLE);

            final ShowDataNode item = getItem(itemIndex);
            if (item != null) {
                // Until the poster loads, the cell shows a default image.
                holder.posterView.loadImageWithOptions(item.singerImageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_round_bkd_default, true);
                holder.titleView.setText(item.title);
                // Every bound cell hides its subtitle.
                holder.subtitleView.setVisibility(View.GONE);
            }

            // Reattached on each bind so a recycled cell reports the singer it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener!=null) {
                        listener.onItemClick(item);
                    }
                }
            });

        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onColumnCreated(View column) {
        if (column != null)
        {
            GridPosterHolder holder = new GridPosterHolder();
            holder.posterView = (TXImageView)column.findViewById(R.id.item_videoicon);
            holder.titleView = (ExpandableEllipsizeText)column.findViewById(R.id.item_title);
            holder.subtitleView = (TextView)column.findViewById(R.id.item_subtitle);
            column.setTag(holder);
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if (isGridLayout()) {
            count = items == null ? 0 : items.size();
            count = count / getColumnCount();
            if (items.size() % getColumnCount() > 0) {
                count++;
            }
        } else {
            count = items == null ? 0 : items.size();
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    /**
     * A request still in flight is cancelled, its queued loadDoneTask removed and its buffered
     * singers cleared before the new request starts.
     */
    public void loadPage(int page) {
        String url = "https://" + Urls.apiHost + "/artist/filterlist?f=json&size=15&page=" + page + "&" + filterString;
        if (!idle && loadRequest != null) {
            loadRequest.cancel();
            handler.removeCallbacks(loadDoneTask);
            synchronized (loadedItems) {
                loadedItems.clear();
            }
        }
        // Stays false until loadDoneTask runs, which marks loadRequest as in flight for the next
        // loadPage call.
        idle = false;
        loadRequest = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                // The exception argument is ignored; a missing or empty body posts loadDoneTask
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
     * Set through setListener; while null, clicks and page reports are dropped.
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
     * Held so a later loadPage can cancel it while idle is false.
     */
    Future<ByteBufferList> loadRequest = null;
    // true while no request is in flight
    boolean idle = true;

    /**
     * Fetches the current page and then advances the counter; with pageNumber 2, page 2 is fetched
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

        // The grid is emptied and redrawn before page 1 of the new filter is requested.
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
