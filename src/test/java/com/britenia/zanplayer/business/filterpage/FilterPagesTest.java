/*
 * Drives the library list pages that MainActivity.onTitleUpdated opens, checking each page's
 * title, its first page of items, pull-up paging and filter-tag toggling against the stub server.
 * Each test starts the main screen with MainScreen.start and opens a page by its column type with
 * an empty filter. It then reads the resulting fragment's view tree. Replies arrive
 * asynchronously, so every check on list contents is polled with StubWait.until rather than
 * asserted once. The public find helper locates a view by its shown text and is used for both list
 * items and filter tags.
 */
package com.britenia.zanplayer.business.filterpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.evlario.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library pages a column title opens (MainActivity.onTitleUpdated): first page, filter choice, pull-up. */
@RunWith(RobolectricTestRunner.class)
public class FilterPagesTest {

    /**
     * Runs before every test, so each test starts against a running stub server with the
     * LoginHelper and PreferencesController singletons cleared, meaning no session is left from an
     * earlier test.
     */
    @Before
    public void server() throws Exception {
        stubserver.StubServer.start();
        AccountTestSupport.reset();
    }

    /** The first TextView under v showing this text (spaces around it aside). */
    public static TextView find(View v, String text) {
        // The shown text is trimmed before the comparison, so a label padded with spaces still
        // matches. The search is depth-first in child order, so the first match in layout order
        // wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        // Returns null when nothing in the subtree shows the text, which lets callers poll until
        // the view appears.
        return null;
    }

    /**
     * MainScreen.page is read only after onTitleUpdated, so the view returned belongs to the page
     * just opened.
     */
    private static View open(MainActivity main, int type, String filter) {
        main.onTitleUpdated(type, filter);
        return MainScreen.page(main).getView();
    }

    @Test
    public void songLibraryFiltersAndPages() throws Exception {
        MainActivity main = MainScreen.start();
        // Column type 2 opens the song library.
        open(main, 2, "");
        FragmentFilterSong page = (FragmentFilterSong) MainScreen.page(main);
        View root = page.getView();
        assertEquals("歌曲库", ((TextView) root.findViewById(R.id.textview_title)).getText().toString());
        ListView list = ((PullToRefreshSimpleListView) root.findViewById(R.id.refresh_listview)).getRefreshableView();
        // The ListView wraps its adapter in a HeaderViewListAdapter, so the SongListAdapter has to
        // be unwrapped before its songs can be counted.
        SongListAdapter adapter = (SongListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertTrue(StubWait.until(() -> adapter.getCount() == 15)); // 39 songs, 15 a page
        // Calling onFooterRefreshing directly acts as the pull-up. It appends the second page of
        // 15, giving 30 in total.
        page.onFooterRefreshing();
        assertTrue(StubWait.until(() -> adapter.getCount() == 30));

        assertTrue(StubWait.until(() -> find(root, "英语") != null)); // the filter tags from /song/getfilter
        // Choosing this tag narrows the list to the songs that match it, two in the server's data.
        find(root, "英语").performClick();
        assertTrue(StubWait.until(() -> adapter.getCount() == 2));
        assertEquals("Morning Light", adapter.getItem(0).songName);
        find(root, "英语").performClick(); // tapping the chosen tag again goes back to all songs
        assertTrue(StubWait.until(() -> adapter.getCount() == 15));
    }

    @Test
    public void otherLibrariesShowTheirFirstPage() throws Exception {
        MainActivity main = MainScreen.start();
        // Each row holds a column type, the page title expected for it, and one item name that the
        // first page must show.
        String[][] pages = {{"3", "音乐人库", "苏雨恩"}, {"4", "歌单库", "清晨敬拜"}, {"5", "谱库", "平安夜"}, {"6", "MV", "晨光 MV"}};
        for (String[] p : pages) {
            View root = open(main, Integer.parseInt(p[0]), "");
            assertEquals(p[1], ((TextView) root.findViewById(R.id.textview_title)).getText().toString());
            View list = root.findViewById(R.id.refresh_listview);
            // The page title is used as the failure message, so a failing run names the library
            // that did not fill.
            assertTrue(p[1], StubWait.until(() -> find(list, p[2]) != null));
        }
    }

    @Test
    public void videoLibraryPullDownEnds() throws Exception {
        MainActivity main = MainScreen.start();
        PullToRefreshSimpleListView refresh = open(main, 6, "").findViewById(R.id.refresh_listview);
        // Waits for both a list item and a filter tag to appear, so the tags are loaded before the
        // pull-down starts.
        assertTrue(StubWait.until(() -> find(refresh, "晨光 MV") != null && find(refresh, "全部") != null));
        // A pull-down with the filter tags loaded: only the list is asked for again.
        refresh.setRefreshing(false);
        ((FragmentFilterVideos) MainScreen.page(main)).onHeaderRefreshing();
        // Passes once the header refresh state clears, showing that the pull-down finishes instead
        // of spinning forever.
        assertTrue(StubWait.until(() -> !refresh.isHeaderRefreshing()));
    }
}
