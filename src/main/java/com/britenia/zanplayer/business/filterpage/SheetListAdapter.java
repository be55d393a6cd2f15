/*
 * Fetches a filtered list of sheets from the remote API fifteen entries per page and shows each
 * sheet as a text row. applyFilter and loadNextPage both call loadPage, which starts an HTTP GET.
 * Its download callback passes the body to parseResponse, which fills the loadedItems buffer and
 * posts loadDoneTask. That task runs on the handler's thread, appends the buffer to items,
 * refreshes the list and tells the AdapterListener which page finished, whether more may follow
 * and whether the load failed. pageNumber, idle and loadRequest link one call to the next, so a
 * new load cancels one still in flight.
 */
package com.britenia.zanplayer.business.filterpage;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlario.android.R;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.CustomerLayoutAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SheetListAdapter extends CustomerLayoutAdapter {

    /**
     * Cached child views of one row, stored as the row's tag so findViewById runs only when the
     * row is first inflated.
     */
    public static final class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public TextView threeTitleView;
        public TextView extraLineView;
        public int position;
    }

    /**
     * Staging buffer that parseResponse fills from the download callback and loadDoneTask drains;
     * every access locks on this list.
     */
    private ArrayList<ShowDataNode> loadedItems = new ArrayList<ShowDataNode>();
    /**
     * Rows the list shows; it grows one page at a time in loadDoneTask and is emptied only by
     * applyFilter.
     */
    private ArrayList<ShowDataNode> items = new ArrayList<ShowDataNode>();
    /**
     * Built with the constructing thread's Looper, so posted loadDoneTask runs there instead of on
     * the download callback's thread.
     */
    private Handler handler = new Handler();

    /**
     * Next page for loadNextPage to request; loadDoneTask reports pageNumber - 1 as the page just
     * loaded.
     */
    private int pageNumber = 1;

    FragmentFilterSheet fragment = null;
    /**
     * Appended verbatim after an ampersand in the request URL, with no encoding; when empty the
     * URL just ends with '&'.
     */
    public String filterString = "";

    public interface AdapterListener {
        /* error: -1 on failure, 0 on success */
        void onPageLoaded(int pageIndex, boolean hasMore, int error);
        /**
         * Receives the ShowDataNode captured when the clicked row was last bound.
         */
        void onItemClick(ShowDataNode item);
    }

    /**
     * onCompleted resets these to false and -1 before anything else, and only the success path of
     * parseResponse changes them, so loadDoneTask reports failure after any load that does not
     * parse.
     */
    private boolean hasMore = true;
    private int loadStatus = 0;

    public SheetListAdapter(FragmentFilterSheet fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    /**
     * After applyFilter sets pageNumber to 2 and page 1 arrives, this reports pageIndex 1 to the
     * listener.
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

    /**
     * Returns null rather than a view for a position outside items or a null entry; a recycled
     * convertView is expected to carry the ViewHolder set when it was inflated.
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
            convertView = this.inflater.inflate(R.layout.listitem_search_song_list, null);
            holder.titleView = (TextView) convertView.findViewById(androidx.media.R.id.title);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
            holder.threeTitleView = (TextView) convertView.findViewById(R.id.threetitle);
            holder.extraLineView = (TextView) convertView.findViewById(R.id.gap2);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.position = position;

        holder.titleView.setText(item.sheetName);
        // Only the sheet name is shown; the other lines are blanked on every bind so a recycled
        // row keeps no text from its previous item.
        holder.subtitleView.setText("");
        holder.threeTitleView.setText("");
        holder.extraLineView.setText("");

        // Set again on every bind, so a recycled row reports the item it now shows.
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

            // A full page has 15 entries, matching size=15 in the request; a shorter page, say 9
            // entries, is taken as the last one.
            if (items.length() < 15) {
                hasMore = false;
            } else {
                hasMore = true;
            }

            synchronized (loadedItems) {
                loadedItems.clear();
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = (JSONObject) items.get(i);
                    ShowDataNode songInfo = new ShowDataNode();
                    // getInt and getString throw when a key is missing, which jumps to the catch
                    // below.
                    songInfo.sheetId = String.valueOf(item.getInt("mTabId"));
                    songInfo.sheetName = Utils.normalizeString(item.getString("mTabName"));
                    songInfo.tags = Utils.normalizeString(item.getString("mTags"));
                    songInfo.songbook = Utils.normalizeString(item.getString("mSongbook"));
                    songInfo.singerName = Utils.normalizeString(item.getString("mArtistName"));
                    songInfo.title = songInfo.sheetName;

                    loadedItems.add(songInfo);
                }
            }

            // hasMore was already set from the entry count; only the status is left to mark
            // success.
            loadStatus = 0;
            handler.post(loadDoneTask);
        } catch(Exception e) {
            // loadDoneTask still runs, so the listener still hears that the load ended, with the
            // -1 status from onCompleted.
            e.printStackTrace();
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
     * A request still in flight is cancelled first, and its pending loadDoneTask post and buffered
     * entries are dropped, so they are not appended after the new page starts.
     */
    public void loadPage(int page) {
        String url = "https://" + Urls.apiHost + "/tab/filterlist?f=json&size=15&page=" + page + "&" + filterString;
        if (!idle && loadRequest != null) {
            loadRequest.cancel();
            handler.removeCallbacks(loadDoneTask);
            synchronized (loadedItems) {
                loadedItems.clear();
            }
        }
        // Stays false until loadDoneTask runs; while false, a new loadPage call treats loadRequest
        // as in flight.
        idle = false;
        loadRequest = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                // The exception argument is not read; failure is judged only from the body, and
                // the early returns below post loadDoneTask with these failure values.
                loadStatus = -1;
                hasMore = false;
                if (byteBufferList == null) {
                    handler.post(loadDoneTask);
                    return;
                }

                // An empty body takes the same path as a missing one.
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
     * Set through setListener; while null, page and click events go nowhere.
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
     * Kept so a later loadPage can cancel this request while idle is false.
     */
    Future<ByteBufferList> loadRequest = null;
    // true while no request is in flight
    boolean idle = true;

    /**
     * Requests the current page and then advances: with pageNumber 2 it fetches page 2, leaves
     * pageNumber at 3, and loadDoneTask then reports 2.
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

        // The old rows are cleared and the list redrawn before the first page of the new filter is
        // requested.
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
