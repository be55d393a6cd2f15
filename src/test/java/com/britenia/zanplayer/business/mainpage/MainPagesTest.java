/*
 * Starts the main screen and checks the library tab's five column pages and the recommend tab
 * against the stub server's column data, by reading the first cell title in each column. The
 * recommend test then taps a column cell, the shortcut buttons and banner slides, and checks which
 * page or activity each one opens. The radio test opens the radio page directly and plays a
 * channel. Views are found by type with a recursive search, and every content check is polled
 * because columns fill asynchronously.
 */
package com.britenia.zanplayer.business.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.column.ColumnTemplateView;
import com.britenia.zanplayer.business.column.ShowTemplateView;
import com.britenia.zanplayer.business.mainpage.library.FragmentPageLibrary;
import com.britenia.zanplayer.main.MainActivity;
import com.evlario.android.R;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.britenia.zanplayer.business.filterpage.AlbumsListAdapter;
import com.britenia.zanplayer.business.filterpage.FragmentFilterAlbums;
import com.britenia.zanplayer.business.filterpage.FragmentFilterBoxes;
import com.britenia.zanplayer.business.filterpage.FragmentFilterSinger;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.business.homepage.FragmentHomeBox;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.radio.FragmentRadio;
import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The library tab's five column pages and the recommend tab, filled from the stand-in's column/info. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {

    @org.junit.Before
    public void dropPlayer() throws Exception {
        MainScreen.dropPlayer();
    }

    /**
     * Collects every view of the given type in depth-first order. The children of a matching view
     * are not searched, so matches nested inside a match are skipped.
     */
    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** The title of the first cell of each column on a page (null while a column is empty). */
    static List<String> firstTitles(View page) {
        List<String> titles = new ArrayList<>();
        // For each column, takes its first ShowTemplateView and that cell's first TextView. get(0)
        // throws if a column has no cell or a cell has no TextView, and an empty text is reported
        // as null.
        for (ColumnTemplateView column : find(page, ColumnTemplateView.class, new ArrayList<>())) {
            List<TextView> texts = find(find(column, ShowTemplateView.class, new ArrayList<>()).get(0), TextView.class, new ArrayList<>());
            CharSequence t = texts.get(0).getText();
            titles.add(t.length() == 0 ? null : t.toString());
        }
        return titles;
    }

    @Test
    public void libraryTabsShowTheirColumns() throws Exception {
        MainActivity main = MainScreen.start();
        // The library tab is opened first, so a FragmentPageLibrary exists among the activity's
        // fragments.
        main.findViewById(R.id.tab_rl_library).performClick();
        FragmentPageLibrary library = (FragmentPageLibrary) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentPageLibrary).findFirst().get();
        ViewPager pages = library.getView().findViewById(R.id.fragment_container);
        // The tabs are listed in page order, so tab i is expected to show ViewPager item i.
        int[] tabs = {R.id.tab_albums, R.id.tab_singer, R.id.tab_song, R.id.tab_video, R.id.tab_box};
        // first items of each page's columns (stubs/server/data/catalogue.tsv [columns]); shuffled columns left out
        String[][] expected = {{"新的一天", "恩典之路", "静夜琴声"}, {null, "林晨光", "晨星合唱团"},
                {"新的一天", null, "恩典之路"}, {"恩典之路 现场版", "吉他伴奏教学：新的一天"}, {"圣诞歌单", "赞美的日子"}};
        for (int i = 0; i < tabs.length; i++) {
            library.getView().findViewById(tabs[i]).performClick();
            StubWait.until(() -> true);
            assertEquals(i, pages.getCurrentItem());
            View page = ((androidx.fragment.app.FragmentPagerAdapter) pages.getAdapter()).getItem(i).getView();
            String[] want = expected[i];
            // A null expected title accepts any title, but that column still has to be filled, and
            // the column count has to match exactly. For example, page 1 needs three filled
            // columns, and only the second and third are compared by title.
            assertTrue("page " + i, StubWait.until(() -> {
                List<String> got = firstTitles(page);
                for (int c = 0; c < want.length; c++) {
                    if (got.get(c) == null || want[c] != null && !want[c].equals(got.get(c))) {
                        return false;
                    }
                }
                return got.size() == want.length;
            }));
        }
    }

    @Test
    public void recommendTabShowsColumnsAndItsButtonsAndBannerOpenPages() throws Exception {
        MainActivity main = MainScreen.start();
        View page = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentPageRecommend).findFirst().get().getView();
        // The first title of each of the six recommend columns, in layout order.
        List<String> want = List.of("清晨敬拜", "恩典之路", "恩典之路", "新的一天", "恩典之路 现场版", "苏雨恩");
        assertTrue(StubWait.until(() -> want.equals(firstTitles(page))));

        find(page, ShowTemplateView.class, new ArrayList<>()).get(0).performClick(); // first box of column 20
        assertTrue(MainScreen.page(main) instanceof FragmentHomeBox);
        // The box page opened from that cell is for box id 1.
        assertTrue(((FragmentHomeBox) MainScreen.page(main)).isSameBox("1"));

        // Each shortcut button replaces the current page: album opens the album library, singer
        // the singer library, and ll_ll_video the box library.
        page.findViewById(R.id.ll_album).performClick();
        FragmentFilterAlbums albums = (FragmentFilterAlbums) MainScreen.page(main);
        ListView list = ((PullToRefreshSimpleListView) albums.getView().findViewById(R.id.refresh_listview)).getRefreshableView();
        AlbumsListAdapter adapter = (AlbumsListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertTrue(StubWait.until(() -> adapter.getCount() == 3)); // 9 albums, three a row
        page.findViewById(R.id.ll_singer).performClick();
        assertTrue(MainScreen.page(main) instanceof FragmentFilterSinger);
        page.findViewById(R.id.ll_ll_video).performClick();
        assertTrue(MainScreen.page(main) instanceof FragmentFilterBoxes);

        SliderLayout slider = page.findViewById(R.id.banner);
        // Waits for the banner's slides to arrive from the server before any position is chosen.
        assertTrue(StubWait.until(() -> slider.getCurrentSlider() != null));
        slider.setCurrentPosition(0); // 2202 album 2
        // setCurrentPosition selects a slide, and clicking its view opens whatever kind of target
        // that slide holds.
        slider.getCurrentSlider().getView().performClick();
        assertTrue(((FragmentHomeAlbum) MainScreen.page(main)).isSameAlbum("2"));
        slider.setCurrentPosition(3); // 2205
        slider.getCurrentSlider().getView().performClick();
        assertTrue(MainScreen.page(main) instanceof FragmentRadio);
        slider.setCurrentPosition(4); // 2201 web page
        slider.getCurrentSlider().getView().performClick();
        // The web slide starts an activity rather than a page, so the intent Robolectric recorded
        // is inspected.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(H5WebActivity.class.getName(), web.getComponent().getClassName());
    }

    @Test
    public void radioChannelReplacesThePlayQueue() throws Exception {
        MainActivity main = MainScreen.start();
        main.onEmptyData(); // what the banner's 2205 slide calls
        // onEmptyData opens the radio page directly, without going through the banner.
        View radio = MainScreen.page(main).getView();
        assertEquals("电台", ((TextView) radio.findViewById(R.id.textview_title)).getText().toString());
        ListView list = radio.findViewById(R.id.radio_content_list);
        // Waits for more than two rows before it reads the row at index 1.
        assertTrue(StubWait.until(() -> list.getChildCount() > 2));
        assertEquals("敬拜频道", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());

        list.getChildAt(1).performClick();
        PlayerModel model = PlayerModel.getInstance(main);
        // Playing a channel replaces the queue, so the size ends at the channel's seven songs
        // instead of growing.
        assertTrue(StubWait.until(() -> model.getQueue().size() == 7)); // channel 1 holds 7 songs
        assertEquals("晨光", model.getQueue().get(0).mSongName);
        // The playing marker shows on the tapped row once the channel starts.
        assertTrue(StubWait.until(() -> list.getChildAt(1).findViewById(R.id.imageview_playing).getVisibility() == View.VISIBLE));

        radio.findViewById(R.id.btn_back).performClick();
        // Going back closes the page, and the page container is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
    }
}
