/*
 * Runs a paged search for one result type, fixed at construction, and renders the results as list
 * rows or grid rows. search() clears old results and asks loadPage() for page 1; loadPage() builds
 * a type-specific URL, downloads it with AsyncHttpClient and posts the bytes to the main looper.
 * There, responses from an older search are dropped by comparing searchSeq, the JSON is parsed
 * into ShowDataNode items, and notifyRunnable refreshes the view and reports hasMore and loadState
 * to the listener. Album and video results go through the base CustomerLayoutAdapter's column
 * callbacks (onColumnCreated, then bindColumn), while singer, lyric and the other types build
 * their own rows with cached holders and keyword highlighting.
 */
package com.britenia.zanplayer.business.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlario.android.R;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.IEntity;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.config.AppConfig;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.CustomerLayoutAdapter;
import com.britenia.zanplayer.view.ExpandableEllipsizeText;
import com.britenia.zanplayer.view.TXImageView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network callbacks hop onto the main looper before they touch items, hasMore or loadState, so
 * that state is changed from the main thread.
 */
public class SearchListAdapter extends CustomerLayoutAdapter implements IEntity {
    /**
     * Holds every page loaded so far for the current query: parseItems appends to it, search
     * clears it and setItems replaces it.
     */
    private ArrayList<ShowDataNode> items = new ArrayList<>();
    /**
     * highlightKeyword is set only through setKeywords and is kept apart from query, which stays
     * unencoded and is URL-encoded again for each page request.
     */
    private String highlightKeyword, query = "";
    /**
     * Next page number to request; it starts at 1 and loadNextPage post-increments it.
     */
    private int page = 1;

    /**
     * Caches the child views of a song, sheet or lyric row; lyric is filled only by the lyric
     * layout.
     */
    public static final class ViewHolder {
        public int position;

        public TextView title;
        public TextView subtitle;
        public TextView threeTitle;
        public TextView lyric;
        public TextView gap;
    }

    private static class SingerHolder {
        public TXImageView avatar;
        public TextView title;
        public TextView subtitle;
    }

    /**
     * One per grid column view; videoHits and duration are filled only when showing videos.
     */
    private static class GridHolder {
        public TXImageView icon;
        public ExpandableEllipsizeText title;
        public TextView subtitle;
        public TextView videoHits;
        public TextView duration;
    }

    /**
     * onDataLoaded fires after every response that belongs to the current search, whether it
     * succeeded or not.
     */
    public interface AdapterListener {
        void onItemClick(ShowDataNode item);

        void onDataLoaded(boolean hasMore, int loadState);
    }

    public static class SearchEntities {
        public final static String SONG = "song";
        public final static String ALBUM = "album";
        public final static String SINGER = "singer";
        public final static String SHEET = "sheet";
        public final static String VIDEO = "video";
        public final static String LYRIC = "lyric";
    }

    public AdapterListener listener;
    private final LayoutInflater inflater;
    /**
     * Fixed at construction; it picks the URL path, the JSON fields read, the row layout and grid
     * versus list mode.
     */
    private int uiType;  // 1歌曲，2专辑，3歌手，4歌单，5视频，6歌词

    public SearchListAdapter(Context context, int viewType) {
        super(context);
        inflater = LayoutInflater.from(context);
        uiType = viewType;
        // Grid layout is configured only once here, because uiType never changes afterwards.
        if(isGridMode()) {
            setupItemLayout();
        }
    }

    /**
     * Download callbacks arrive on the HTTP library's thread, and notifyDataSetChanged must run on
     * the UI thread, so results are posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the "mItems" array and the "mRnNum" count, then appends one node per entry. Any
     * exception stops parsing: nodes added before the failure stay, and hasMore and loadState keep
     * whatever values were set last.
     */
    private void parseItems(byte[] data) {
        try {
            String json = new String(data, StandardCharsets.UTF_8);
            JSONObject jObject = new JSONObject(json);
            JSONArray jItems = jObject.getJSONArray("mItems");
            int mRnNum = jObject.getInt("mRnNum");
            // Each request asks for page_size=14, so mRnNum of 14 gives hasMore true and 13 gives
            // false.
            hasMore = mRnNum > 13;
            // Overrides the -1 that onDownloadDone sets beforehand, so 0 tells the listener the
            // response parsed.
            loadState = 0;
            for (int i = 0; i < jItems.length(); i++) {
                JSONObject objLst = (JSONObject) jItems.get(i);
                ShowDataNode t = new ShowDataNode();
                // getInt and getString throw when a key is missing, which ends the whole parse at
                // that entry; optInt and optString fall back to 0 and "".
                if (uiType == FragmentSearch.TYPE_SONG) {
                    t.songId = String.valueOf(objLst.getInt("mSongId"));
                    t.songName = Utils.normalizeString(objLst.getString("mTitle"));
                    t.singerName = Utils.normalizeString(objLst.getString("mAuthor"));
                    t.albumName = Utils.normalizeString(objLst.getString("mAlbumTitle"));
                } else if (uiType == FragmentSearch.TYPE_ALBUM) {
                    t.albumId = String.valueOf(objLst.getInt("mAlbumId"));
                    t.albumName = Utils.normalizeString(objLst.getString("mTitle"));
                    t.singerId = String.valueOf(objLst.getInt("mArtistId"));
                    t.singerName = Utils.normalizeString(objLst.getString("mAuthor"));
                    t.coverUrl = Utils.normalizeString(objLst.getString("mPicBig"));
                } else if (uiType == FragmentSearch.TYPE_SINGER) {
                    t.singerId = String.valueOf(objLst.getInt("mArtistId"));
                    t.singerName = Utils.normalizeString(objLst.getString("mName"));
                    t.singerImageUrl = Utils.normalizeString(objLst.getString("mAvatarMiddle"));
                    t.songsTotal = objLst.optInt("mSongsTotal");
                    t.albumsTotal = objLst.optInt("mAlbumsTotal");
                } else if (uiType == FragmentSearch.TYPE_SHEET) {
                    t.sheetId = String.valueOf(objLst.getInt("mTabId"));
                    t.sheetName = Utils.normalizeString(objLst.getString("mTabName"));
                    t.tags = Utils.normalizeString(objLst.getString("mTags"));
                    t.songbook = Utils.normalizeString(objLst.getString("mSongbook"));
                    t.singerName = Utils.normalizeString(objLst.getString("mArtistName"));
                } else if (uiType == FragmentSearch.TYPE_VIDEO) {
                    // Video fields are stored as they arrive, without normalizeString.
                    t.videoId = String.valueOf(objLst.getInt("videoId"));
                    t.hits = objLst.getString("videoHits");
                    t.videoDuration = objLst.getString("duration");
                    t.videoTitle = objLst.getString("videoName");
                    t.videoImageUrl = objLst.getString("videoCover");
                    t.singerName = objLst.getString("artistName");
                    t.courseId = objLst.optString("courseId");
                } else if (uiType == FragmentSearch.TYPE_LYRIC) {
                    t.songId = String.valueOf(objLst.getInt("mSongId"));
                    t.songName = Utils.normalizeString(objLst.getString("mTitle"));
                    t.singerName = Utils.normalizeString(objLst.getString("mAuthor"));
                    t.albumName = Utils.normalizeString(objLst.getString("mAlbumTitle"));
                    t.lyricText = Utils.normalizeString(objLst.getString("mText"));
                }
                // A node is appended even when uiType matches no branch; it then has no fields
                // set.
                items.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bindColumn(View columnView, int row, int col) {
        if (columnView == null || columnView.getTag() == null) {
            return;
        }
        int index = row * getColumnCount() + col;
        GridHolder holder = (GridHolder) columnView.getTag();
        // Cells past the end of the list in the last, partly filled row are hidden: with 7 items
        // and 3 columns, row 2, column 1 (index 7) is set GONE.
        if (index < items.size()) {
            final ShowDataNode item = getItem(index);
            if (item != null) {
                // A recycled column may have been hidden by an earlier bind, so visibility is
                // reset here.
                columnView.setVisibility(View.VISIBLE);
                if (uiType == FragmentSearch.TYPE_ALBUM) {
                    holder.icon.loadImageWithOptions(item.coverUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
                    holder.title.setText(item.albumName);
                    holder.subtitle.setText(item.singerName);
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else if (uiType == FragmentSearch.TYPE_SINGER) {
                    holder.icon.loadImageWithOptions(item.singerImageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_round_bkd_default, true);
                    holder.title.setText(item.singerName);
                    holder.subtitle.setVisibility(View.GONE);
                } else if (uiType == FragmentSearch.TYPE_VIDEO) {
                    holder.icon.loadImageWithOptions(item.videoImageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.bg_empty_video, true);
                    holder.title.setText(item.videoTitle);
                    // Video titles are capped at two lines and end in an ellipsis; the artist
                    // subtitle gets one line.
                    holder.title.setMaxLines(2);
                    holder.title.setEllipsize(TextUtils.TruncateAt.END);
                    holder.subtitle.setText(item.singerName);
                    holder.videoHits.setText(item.hits);
                    holder.duration.setText(item.videoDuration);
                    holder.subtitle.setMaxLines(1);
                    holder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
                    holder.subtitle.setVisibility(View.VISIBLE);
                }
                // The listener is replaced on every bind so that a click reports the item shown
                // now, not one from an earlier bind of this recycled view.
                columnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onItemClick(item);
                    }
                });
            }
        } else {
            columnView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onColumnCreated(View columnView) {
        if (columnView != null) {
            // Finds the child views once per column view and stores them in the tag, where
            // bindColumn reads them back.
            GridHolder holder = new GridHolder();
            holder.icon = (TXImageView) columnView.findViewById(R.id.item_icon);
            holder.title = (ExpandableEllipsizeText) columnView.findViewById(R.id.item_title);
            holder.subtitle = (TextView) columnView.findViewById(R.id.item_subtitle);
            holder.videoHits = (TextView) columnView.findViewById(R.id.video_hits);
            holder.duration = (TextView) columnView.findViewById(R.id.duration);
            columnView.setTag(holder);
        }
    }

    @Override
    public int getCount() {
        // In grid mode this returns the number of rows, rounded up: 7 items in 2 columns gives 7/2
        // = 3, plus 1 for the remainder, so 4. In list mode it returns the item count.
        int count = 0;
        if (isGridMode()) {
            if (items != null) {
                count = items.size();
            }
            count = count / getColumnCount();
            if (items != null && items.size() % getColumnCount() > 0) {
                count++;
            }
        } else {
            if (items != null) {
                count = items.size();
            }
        }
        return count;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public ShowDataNode getItem(int pos) {
        // Takes a flat item index, not a row index; bindColumn passes the index it computed.
        return items != null ? items.get(pos) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Album and video are laid out as a grid by the base adapter. Singer and lyric have their
        // own rows, and every other type uses the song row.
        if(isGridMode()) {
            return super.getView(position, convertView, parent);
        } else if(uiType == FragmentSearch.TYPE_SINGER) {
            return getSingerView(position, convertView, parent);
        } else if(uiType == FragmentSearch.TYPE_LYRIC) {
            return getLyricView(position, convertView, parent);
        }
        return getSongView(position, convertView, parent);
    }

    void loadNextPage() {
        // Passes the current page, then advances it: right after a search this requests page 1 and
        // leaves page at 2.
        loadPage(page++);
    }

    /**
     * Each loadPage captures the current value, so incrementing it in search makes every request
     * still in flight stale.
     */
    private int searchSeq = 0;  // 让旧的搜索马上失效，防止旧的数据覆盖了新数据

    /**
     * An empty or null string clears the list and returns without any request, and the listener is
     * not called. Otherwise the old results are cleared and shown as gone before page 1 is
     * requested.
     */
    void search(final String strSearchString) {
        ++searchSeq;
        if (strSearchString == null || strSearchString.length() == 0) {
            query = "";
            page = 1;
            items.clear();
            notifyDataSetChanged();
            return;
        }
        query = strSearchString;
        items.clear();
        notifyDataSetChanged();
        page = 1;
        loadNextPage();
    }

    private boolean hasMore = true;
    private int loadState = 0;
    /**
     * Public and independent of the page field, so calling it directly does not advance the page
     * counter.
     */
    public void loadPage(int page) {
        // Captured when the request starts and compared on completion to drop responses that
        // belong to an older search.
        final int seq = searchSeq;
        // This base path is used only when uiType matches none of the types below.
        String url = "https://" + Urls.apiHost + "/search/";
        String query = this.query;
        try {
            // Encodes the query for the URL, so spaces become "+" ("a b" becomes "a+b"). If
            // encoding throws, the raw query is sent.
            query = URLEncoder.encode(query, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uiType == FragmentSearch.TYPE_SONG) {
            url = "https://" + Urls.apiHost + "/search/song?f=json&page_no=" + page + "&page_size=14&q=" + query;
        } else if (uiType == FragmentSearch.TYPE_LYRIC) {
            url = "https://" + Urls.apiHost + "/search/lyric?f=json&page_no=" + page + "&page_size=14&q=" + query;
        } else if (uiType == FragmentSearch.TYPE_ALBUM) {
            url = "https://" + Urls.apiHost + "/search/album?f=json&page_no=" + page + "&page_size=14&q=" + query;
        } else if (uiType == FragmentSearch.TYPE_SINGER) {
            url = "https://" + Urls.apiHost + "/search/singer?f=json&page_no=" + page + "&page_size=14&q=" + query;
        } else if (uiType == FragmentSearch.TYPE_SHEET) {
            url = "https://" + Urls.apiHost + "/search/sheet?f=json&page_no=" + page + "&page_size=14&q=" + query;
        } else if (uiType == FragmentSearch.TYPE_VIDEO) {
            url = "https://" + Urls.apiHost + "/search/video?f=json&page_no=" + page + "&page_size=14&q=" + query;
        }
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception exception, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                // The buffer list is turned into a plain byte array on the callback thread, so
                // only the array and the exception cross to the main thread.
                byte[] data = byteBufferList == null ? null : byteBufferList.getAllByteArray();
                mainHandler.post(() -> onDownloadDone(seq, exception, data));
            }

            private void onDownloadDone(int seq, Exception exception, byte[] data) {
                // 搜索被取消或者被更新了
                if (seq != searchSeq)
                    return;

                // Failure is assumed first: a network error, an empty body, or JSON missing
                // "mItems" or "mRnNum" leaves hasMore false and loadState -1. Only a parse that
                // gets past the count line replaces these values.
                loadState = -1;
                hasMore = false;
                if (exception == null && data != null && data.length > 0) {
                    parseItems(data);
                }
                // Runs inline because this code is already on the main looper.
                notifyRunnable.run();
            }
        });
    }

    /**
     * Refreshes the view first, then tells the listener whether more pages exist and how the last
     * load ended.
     */
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
            if (listener != null) {
                listener.onDataLoaded(hasMore, loadState);
            }
        }
    };

    public void setListener(AdapterListener adapterListener) {
        listener = adapterListener;
    }

    public void setItems(ArrayList<ShowDataNode> arrData) {
        // Null or empty input is ignored and the current items are kept. Otherwise the given list
        // object itself becomes items, so later pages are appended to the caller's list.
        if (arrData == null || arrData.isEmpty()) return;
        items = arrData;
        notifyDataSetChanged();
    }

    public void setKeywords(String keywords) {
        // Takes effect when rows are next bound; nothing here triggers a refresh.
        this.highlightKeyword = keywords;
    }

    private boolean isGridMode() {
        // Album and video results are shown in columns; every other type uses one row per item.
        return uiType == FragmentSearch.TYPE_ALBUM || uiType == FragmentSearch.TYPE_VIDEO;
    }

    private void setupItemLayout() {
        if(isGridMode()) {
            if(uiType == FragmentSearch.TYPE_VIDEO) {
                // Video rows hold two column views; album rows fall to the three-column layout
                // below.
                setLayoutId(R.layout.listitem_list_row_video);
                setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2});
            } else if(uiType == FragmentSearch.TYPE_SINGER) {
                setLayoutId(R.layout.listitem_list_row_singer);
                setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3});
            } else {
                setLayoutId(R.layout.listitem_list_row);
                setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3});
            }
            setLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, AppConfig.densityPadding);
            // Item padding is 4 density-independent pixels converted to pixels: at density 2.0
            // that is 8 px.
            setItemPadding((int) (4F * DeviceUtils.density));
        }
    }

    /**
     * Backslash-escapes regex metacharacters so the keyword matches literally: "a.b" becomes
     * "a\.b", which matches only a real dot.
     */
    private String escapeRegex(String query) {
        if (!TextUtils.isEmpty(query)) {
            // The backslash comes first so the backslashes added for later symbols are not escaped
            // a second time.
            String[] symbols = new String[]{"\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"};
            for (String symbol : symbols) {
                if (query.contains(symbol)) {
                    query = query.replace(symbol, "\\" + symbol);
                }
            }
        }
        return query;
    }
    /**
     * Builds a styled copy of source with every occurrence of query colored. If the pattern fails,
     * the error is printed and the text is returned unstyled.
     */
    private SpannableString highlightText(String source, String query) {
        SpannableString spannableString = new SpannableString(source);
        source = escapeRegex(source);
        query = escapeRegex(query);
        // The contains test compares the escaped forms; when it fails, no pattern is compiled and
        // the text is returned unstyled.
        if (source.contains(query) && !TextUtils.isEmpty(query)) {
            try {
                Pattern pattern = Pattern.compile(query);
                // The matcher runs over the unescaped text, so its offsets index the text that is
                // displayed.
                Matcher matcher = pattern.matcher(spannableString);
                int start;
                int end;
                while (matcher.find()) {
                    start = matcher.start();
                    end = matcher.end();
                    // EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at
                    // either end of a match.
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5F5B8B")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return spannableString;
    }

    /**
     * Returns null for a position outside the list or for a null item. The sheet or song layout is
     * inflated only for a new view; because uiType never changes, a recycled view already has the
     * right layout.
     */
    private View getSongView(int position, View convertView, ViewGroup parent) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        final ShowDataNode item = items.get(position);
        if (item == null) {
            return null;
        }
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            if (uiType == FragmentSearch.TYPE_SHEET) {
                convertView = inflater.inflate(R.layout.listitem_search_sheet_list, null);
            } else {
                convertView = inflater.inflate(R.layout.listitem_search_song_list, null);
            }
            holder.title = (TextView) convertView.findViewById(androidx.media.R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.threeTitle = (TextView) convertView.findViewById(R.id.threetitle);
            holder.gap = (TextView) convertView.findViewById(R.id.gap2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;
        if (uiType == FragmentSearch.TYPE_SONG) {
            // title
            holder.title.setText("");
            // The recycled title is cleared first, then the styled text is appended, so no old
            // text or spans remain.
            holder.title.append(highlightText(item.songName, highlightKeyword));
            // The gap view is shown for songs and hidden for sheets.
            holder.gap.setVisibility(View.VISIBLE);
            // subtitle
            holder.subtitle.setText(item.albumName);
            // threetitle
            holder.threeTitle.setText(item.singerName);
        } else if (uiType == FragmentSearch.TYPE_SHEET) {
            // title
            holder.title.setText("");
            holder.title.append(highlightText(item.sheetName, highlightKeyword));
            holder.gap.setVisibility(View.GONE);
            // subtitle
            holder.subtitle.setText("Tags:" + item.tags);
            // threetitle
            holder.threeTitle.setText(item.songbook + item.singerName);
        }
        // The click handler is set on each bind so it reports the item currently in this row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(item);
            }
        });
        return convertView;
    }

    /**
     * Singer rows follow the same recycling and null rules as song rows, with an avatar in place
     * of the third line.
     */
    private View getSingerView(int position, View convertView, ViewGroup parent) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        final ShowDataNode item = items.get(position);
        if (item == null) {
            return null;
        }
        SingerHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_search_singer_list, null);
            holder = new SingerHolder();
            holder.avatar = (TXImageView) convertView.findViewById(R.id.avatar);
            holder.title = (TextView) convertView.findViewById(androidx.media.R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            convertView.setTag(holder);
        } else {
            holder = (SingerHolder) convertView.getTag();
        }
        // icon
        holder.avatar.loadImageWithOptions(item.singerImageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_round_bkd_default, true);
        // title
        holder.title.setText("");
        holder.title.append(highlightText(item.singerName, highlightKeyword));
        // subtitle
        holder.subtitle.setText(context.getResources().getString(R.string.search_singer_info_format, item.songsTotal, item.albumsTotal));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(item);
            }
        });
        return convertView;
    }

    /**
     * In lyric rows only the lyric line is highlighted; the title, album and singer are shown
     * plain.
     */
    private View getLyricView(int position, View convertView, ViewGroup parent) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        final ShowDataNode item = items.get(position);
        if (item == null) {
            return null;
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_search_lyric_list, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(androidx.media.R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.threeTitle = (TextView) convertView.findViewById(R.id.threetitle);
            holder.gap = (TextView) convertView.findViewById(R.id.gap2);
            holder.lyric = (TextView) convertView.findViewById(R.id.lyric);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // title
        holder.title.setText(item.songName);
        holder.gap.setVisibility(View.VISIBLE);
        // subtitle
        holder.subtitle.setText(item.albumName);
        // threetitle
        holder.threeTitle.setText(item.singerName);

        // The recycled lyric is cleared before the highlighted text is appended, so spans from a
        // previous item do not remain.
        holder.lyric.setText("");
        holder.lyric.append(highlightText(item.lyricText, highlightKeyword));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(item);
            }
        });
        return convertView;
    }
}
