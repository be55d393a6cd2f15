/*
 * Loads a singer's albums page by page and shows them in place. loadMore asks for the next 18
 * starting at the current count. Its callback swaps in the page, fills this view with the
 * adapter's rows through HomeDetailRows, stores the height and tells the singer page. The
 * constructor fetches the first page.
 */
package com.britenia.zanplayer.business.homepage.singer;

import android.content.Context;
import android.widget.LinearLayout;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.homepage.FragmentHomeSinger;
import com.britenia.zanplayer.business.homepage.HomeAlbumListAdapter;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.request.SingerAlbumListRequest;

import java.util.ArrayList;

/** Albums tab of the singer page: a grid paged by 18; tapping an album opens its page. */
public class HomeDetailSingerAlbumListView extends LinearLayout {
    private static final int PAGE_SIZE = 18;

    public int contentHeight;
    private final String singerId;
    private final HomeAlbumListAdapter adapter;
    private final FragmentHomeSinger.OnFragmentHomeSingerBackListener changeListener;
    private final ArrayList<ShowDataNode> albums = new ArrayList<ShowDataNode>();
    /**
     * Stays -1 until the first successful reply gives the singer's album count; loadMore stops
     * once albums reaches it.
     */
    private int totalCount = -1;
    private boolean loading;

    public HomeDetailSingerAlbumListView(Context context, String singerId, final IFragmentPageCallback pageCallback,
                                         FragmentHomeSinger.OnFragmentHomeSingerBackListener changeListener) {
        super(context);
        setOrientation(VERTICAL);
        this.singerId = singerId;
        this.changeListener = changeListener;
        adapter = new HomeAlbumListAdapter(context, HomeAlbumListAdapter.AdapterUiDataType.TYPE_GRID);
        adapter.setAdapterListener(item -> {
            if (pageCallback != null) {
                pageCallback.onDataItemClick(1, item);
            }
        });
        loadMore();
    }

    /** Asks for the next page unless one is on its way or all are here. */
    public void loadMore() {
        if (loading || (totalCount >= 0 && albums.size() >= totalCount)) {
            return;
        }
        loading = true;
        final int offset = albums.size();
        final SingerAlbumListRequest request = new SingerAlbumListRequest(getContext());
        request.setCallback((page, fromCache, errorCode) -> {
            // Only a reply that is not from the cache clears loading, so after a cached page the
            // request still counts as in flight.
            if (!fromCache) {
                loading = false;
            }
            if (errorCode != 0 || page == null) {
                return;
            }
            totalCount = request.getTotalCount();
            // Anything past offset is dropped first, so a cached page and a fresh page for the
            // same offset replace each other instead of both being added. For example, with offset
            // 18, a cached page of 18 followed by the network's 18 leaves 36 albums, not 54.
            while (albums.size() > offset) {
                albums.remove(albums.size() - 1);
            }
            for (ShowDataNode album : page) {
                album.subtitle = album.albumName;
                album.gridSubtitle = album.publishTime;
                albums.add(album);
            }
            // An empty fresh page ends paging even when the reported total was higher.
            if (!fromCache && page.isEmpty()) {
                totalCount = albums.size();
            }
            adapter.setDataList(albums);
            contentHeight = HomeDetailRows.fill(this, adapter);
            if (changeListener != null) {
                changeListener.onContentChanged();
            }
        });
        request.requestAlbumPage(singerId, offset, PAGE_SIZE);
    }
}
