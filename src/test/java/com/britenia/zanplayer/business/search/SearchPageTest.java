/*
 * Drives the search page inside a started MainActivity against the stub server, with accounts
 * reset before each test. open() reaches the page through the activity's column-header callback,
 * and find() from FilterPagesTest locates rows by their text. Stored history is checked through
 * saved(), which runs the Room query on its own thread and joins it. The tests cover
 * recommendations while typing, results on each tab, opening a hit, clearing history,
 * recommendations that answer after a search, and a search with no hits.
 */
package com.britenia.zanplayer.business.search;

import static com.britenia.zanplayer.business.filterpage.FilterPagesTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.component.room.ZanRoomDB;
import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;
import com.britenia.zanplayer.main.MainActivity;
import com.evlario.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The search page: recommended keywords while typing, results per tab from the stand-in, the saved history. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {

    @Before
    public void server() throws Exception {
        stubserver.StubServer.start();
        AccountTestSupport.reset();
    }

    private static View open(MainActivity main) {
        main.onItemUpdated(1, ""); // the search row of a column header
        return MainScreen.page(main).getView();
    }

    private static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Rows stored for a keyword (Room refuses the main thread). */
    private static int saved(MainActivity main, String keyword) {
        AtomicInteger n = new AtomicInteger();
        // The count is written on the worker thread; the join makes it visible here before get
        // reads it.
        Thread t = new Thread(() -> n.set(ZanRoomDB.getInstance(main).searchHistoryDao().findByKeywords(keyword).size()));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return n.get();
    }

    @Test
    public void searchesPerTabAndKeepsHistory() throws Exception {
        MainActivity main = MainScreen.start();
        View page = open(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the 300 ms throttle from clock start
        ((EditText) page.findViewById(R.id.search_key_word)).setText("晨光");
        RecyclerView recommend = page.findViewById(R.id.search_recommend_list);
        assertTrue(StubWait.until(() -> recommend.getAdapter().getItemCount() == 4)); // 晨光, 晨光之歌, 晨光 MV, 林晨光
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_recommend_panel).getVisibility());

        // Searches on the tab the page opens with.
        page.findViewById(R.id.btnSearch).performClick();
        View results = page.findViewById(R.id.refresh_listview);
        assertTrue(StubWait.until(() -> find(results, "山谷的花") != null)); // on the album 晨光之歌
        page.findViewById(R.id.singer_search_result).performClick();
        assertTrue(StubWait.until(() -> find(results, "林晨光") != null));
        page.findViewById(R.id.album_search_result).performClick();
        assertTrue(StubWait.until(() -> find(results, "晨光之歌") != null));
        // Three tab searches for one keyword must leave exactly one history row.
        assertTrue(StubWait.until(() -> saved(main, "晨光") == 1));

        click(find(results, "晨光之歌")); // a hit opens the album page
        View album = ((FragmentHomeAlbum) MainScreen.page(main)).getView();
        // The album page's song count text confirms the album behind the hit has loaded.
        assertTrue(StubWait.until(() -> ((TextView) album.findViewById(R.id.tv_songs)).getText().toString().equals("(3首)")));

        page = open(main); // the history shows on an empty field; clearing it empties the store
        View history = page.findViewById(R.id.search_history_list);
        assertTrue(StubWait.until(() -> find(history, "晨光") != null));
        page.findViewById(R.id.btn_clear_history).performClick();
        // Clearing is checked in the store first, then a freshly opened page must hide the history
        // panel.
        assertTrue(StubWait.until(() -> saved(main, "晨光") == 0));
        View again = open(main);
        assertTrue(StubWait.until(() -> again.findViewById(R.id.search_history_panel).getVisibility() == View.GONE));
    }

    @Test
    public void clearingHistoryRemovesEveryRow() throws Exception {
        MainActivity main = MainScreen.start();
        Thread t = new Thread(() -> { // eleven searches, one more than the panel shows
            for (int i = 0; i <= 10; i++) ZanRoomDB.getInstance(main).searchHistoryDao().insert(new SearchHistoryModel("词" + i));
        });
        t.start();
        t.join();
        View page = open(main);
        View history = page.findViewById(R.id.search_history_list);
        // Waits for the last keyword inserted, so the list has read the rows before clear is
        // pressed.
        assertTrue(StubWait.until(() -> find(history, "词10") != null));
        page.findViewById(R.id.btn_clear_history).performClick();
        View panel = page.findViewById(R.id.search_history_panel);
        // Checking 词0, the first row inserted, together with the hidden panel shows the clear
        // reached the store as well as the view.
        assertTrue(StubWait.until(() -> saved(main, "词0") == 0 && panel.getVisibility() == View.GONE));
    }

    @Test
    public void lateRecommendationsStayClosedOverResults() throws Exception {
        MainActivity main = MainScreen.start();
        View page = open(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the 300 ms throttle from clock start
        ((EditText) page.findViewById(R.id.search_key_word)).setText("晨光");
        page.findViewById(R.id.btnSearch).performClick(); // before the recommendations answer
        View results = page.findViewById(R.id.refresh_listview);
        assertTrue(StubWait.until(() -> find(results, "山谷的花") != null));
        // Wall-clock time is used and the wait's result is ignored; the wait only lets two seconds
        // pass so a late recommendation can arrive.
        long end = System.currentTimeMillis() + 2000; // time for the recommendations to answer
        StubWait.until(() -> System.currentTimeMillis() > end);
        // The panel must stay hidden even though recommendations may land after the results are
        // shown.
        assertEquals(View.GONE, page.findViewById(R.id.search_recommend_panel).getVisibility());
    }

    @Test
    public void nothingFoundSaysSo() throws Exception {
        MainActivity main = MainScreen.start();
        View page = open(main);
        ((EditText) page.findViewById(R.id.search_key_word)).setText("无此歌名");
        page.findViewById(R.id.btnSearch).performClick();
        TextView empty = page.findViewById(R.id.textview_emptypanel_text1);
        // The expected text wraps the keyword in typographic single quotes.
        assertTrue(StubWait.until(() -> empty.getText().toString().equals("没有找到与\u2018无此歌名\u2019匹配的内容")));
        assertEquals(View.VISIBLE, page.findViewById(R.id.listview_emptypanel).getVisibility());
    }
}
