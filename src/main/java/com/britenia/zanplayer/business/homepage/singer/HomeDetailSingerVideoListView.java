/*
 * Pages a singer's videos into a grid, asking for each page from videoSource plus the count
 * already held. The constructor loads the first page, and callers call loadMore for later ones;
 * onContentSizeChanged fires after each page is shown. The loading and totalCount fields are
 * shared by loadMore and its callbacks. Together they keep one request in flight and stop paging
 * once every video is held.
 */
package com.britenia.zanplayer.business.homepage.singer;

import android.content.Context;
import android.widget.LinearLayout;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.homepage.HomeVideoListAdapter;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.request.SingerVideoListRequest;

import java.util.ArrayList;

/** Videos tab of the singer page: a grid paged by 20 from videoSource on; tapping a video opens its page. */
public class HomeDetailSingerVideoListView extends LinearLayout {
    private static final int PAGE_SIZE = 20;

    public interface OnContentSizeChangedListener {
        void onContentSizeChanged();
    }

    public int listHeight;
    private final String singerId;
    private final int videoSource;
    private final HomeVideoListAdapter adapter;
    private final ArrayList<ShowDataNode> videos = new ArrayList<ShowDataNode>();
    private OnContentSizeChangedListener sizeListener;
    /**
     * -1 means unknown, before any result. After that it holds the server's total, or the held
     * count once an empty network page arrives.
     */
    private int totalCount = -1;
    private boolean loading;

    public HomeDetailSingerVideoListView(Context context, String singerId, int videoSource, final IFragmentPageCallback pageCallback) {
        super(context);
        setOrientation(VERTICAL);
        this.singerId = singerId;
        this.videoSource = videoSource;
        adapter = new HomeVideoListAdapter(context, HomeVideoListAdapter.AdapterUiDataType.TYPE_VIDEO);
        adapter.setAdapterListener(item -> {
            if (pageCallback != null) {
                pageCallback.onDataItemClick(6, item);
            }
        });
        loadMore();
    }

    public void setContentSizeChangedListener(OnContentSizeChangedListener listener) {
        this.sizeListener = listener;
    }

    /** Asks for the next page unless one is on its way or all are here. */
    public void loadMore() {
        if (loading || (totalCount >= 0 && videos.size() >= totalCount)) {
            return;
        }
        loading = true;
        // Fixed when the call is made. For example, with 20 videos held and videoSource 0, the
        // request asks for 20 more starting at 20.
        final int offset = videos.size();
        final SingerVideoListRequest request = new SingerVideoListRequest(getContext());
        request.setCallbackListener((page, fromCache, code) -> {
            // A cached answer may come before the network one, so only a network answer frees the
            // next request.
            if (!fromCache) {
                loading = false;
            }
            if (code != 0 || page == null) {
                return;
            }
            totalCount = request.getTotalCount();
            // Drops anything past offset, so a network page replaces the cached copy of the same
            // page instead of doubling it. For example, the cache adds 20 at offset 20 to make 40;
            // the network answer trims back to 20 and adds its own 20.
            while (videos.size() > offset) {
                videos.remove(videos.size() - 1);
            }
            videos.addAll(page);
            // An empty network page ends paging even if the reported total is higher.
            if (!fromCache && page.isEmpty()) {
                totalCount = videos.size();
            }
            adapter.setDataList(videos);
            listHeight = HomeDetailRows.fill(this, adapter);
            if (sizeListener != null) {
                sizeListener.onContentSizeChanged();
            }
        });
        request.requestVideosFrom(singerId, videoSource + offset, PAGE_SIZE);
    }
}
