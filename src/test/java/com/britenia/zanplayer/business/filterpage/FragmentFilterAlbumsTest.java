/*
 * Hosts FragmentFilterAlbums on its own in a plain FragmentActivity and drives it through
 * setFilter and onFooterRefreshing. Album names are read back from its adapter item by item. The
 * stub server is started once for the whole class. Picasso is given a singleton before each test,
 * because the album cells load images through it.
 */
package com.britenia.zanplayer.business.filterpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.squareup.picasso.Picasso;
import com.evlario.android.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The album library page: the first page for a filter, a filter change, and pull-up asking for the next page. */
@RunWith(RobolectricTestRunner.class)
public class FragmentFilterAlbumsTest {

    /**
     * Started once per class, not before each test.
     */
    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @Before
    public void picasso() {
        // Picasso.get() takes its context from PicassoProvider, which only a merged manifest declares.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
            // one instance per class loader
        }
    }

    /**
     * Reads items by index until getItem throws, which yields every album the adapter holds. This
     * differs from getCount, which counts rows of three, so 9 albums give 3. An empty adapter
     * yields an empty list.
     */
    private static List<String> names(AlbumsListAdapter adapter) {
        List<String> out = new ArrayList<>();
        try {
            for (int i = 0; ; i++) {
                out.add(adapter.getItem(i).albumName);
            }
        } catch (IndexOutOfBoundsException end) {
            return out;
        }
    }

    @Test
    public void loadsFirstPageThenNextOnPullUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentFilterAlbums page = new FragmentFilterAlbums();
        // The filter is set before the fragment is attached, so the first load already uses it.
        page.setFilter("type=2");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        PullToRefreshSimpleListView refresh = page.getView().findViewById(R.id.refresh_listview);
        ListView list = refresh.getRefreshableView();
        AlbumsListAdapter adapter = (AlbumsListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertTrue(StubWait.until(() -> names(adapter).size() == 2));
        assertEquals(List.of("小小的光", "新的一天"), names(adapter));
        assertEquals("专辑库", ((android.widget.TextView) page.getView().findViewById(R.id.textview_title)).getText().toString());

        // Changing the filter on a live page makes it reload. This filter brings back nine albums,
        // shown as three rows.
        page.setFilter("type=0");
        assertTrue(StubWait.until(() -> names(adapter).size() == 9));
        assertEquals(3, adapter.getCount()); // three albums a row

        page.onFooterRefreshing(); // pull-up: page 2 of 9 albums is empty, the list stays
        // Waits both for pageListener to be set and for all nine albums to still be there.
        assertTrue(StubWait.until(() -> adapter.pageListener != null && names(adapter).size() == 9));
        // The first album is unchanged, so the empty second page neither replaced nor reordered
        // the list.
        assertEquals("晨光之歌", adapter.getItem(0).albumName);
    }
}
