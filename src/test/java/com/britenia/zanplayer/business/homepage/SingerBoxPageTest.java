/*
 * Opens singer and box pages the way list items do, through onDataItemClick with column types 3
 * and 4. It checks their headers and tab contents as the stub server fills them in. Tab contents
 * are polled with shows, which joins every visible text under the page's view_container. The last
 * test opens each page on a fresh MainActivity and recreates the activity. It then checks that the
 * rebuilt page still loads its item and can favourite and unfavourite while signed in.
 */
package com.britenia.zanplayer.business.homepage;

import static com.britenia.zanplayer.business.homepage.AlbumPageTest.text;
import static com.britenia.zanplayer.business.homepage.AlbumPageTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.main.MainActivity;
import com.evlario.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The singer page (header, songs, albums, videos, info tabs) and the box page, opened as a list item opens them. */
@RunWith(RobolectricTestRunner.class)
public class SingerBoxPageTest {

    @Before
    public void server() throws Exception {
        // Each test starts with the server up and no account session.
        stubserver.StubServer.start();
        AccountTestSupport.reset();
    }

    /**
     * Returns a condition rather than a value, so StubWait.until re-reads the views on every poll.
     * Texts are joined with newlines, so a word can match inside one label but never across two.
     */
    private static BooleanSupplier shows(View page, String... words) {
        return () -> {
            String shown = String.join("\n", texts(page.findViewById(R.id.view_container), new ArrayList<>()));
            return java.util.Arrays.stream(words).allMatch(shown::contains);
        };
    }

    @Test
    public void singerPageTabs() throws Exception {
        MainActivity main = MainScreen.start();
        ShowDataNode node = new ShowDataNode();
        node.singerId = "1";
        node.singerName = "林晨光";
        // Column type 3 opens the singer page.
        main.onDataItemClick(3, node);
        View page = ((FragmentHomeSinger) MainScreen.page(main)).getView();
        assertTrue(StubWait.until(() -> text(page, R.id.textview_followers).equals("1280 人关注")));
        assertEquals("林晨光", text(page, R.id.textview_singername));
        // The default tab lists the singer's songs.
        assertTrue(StubWait.until(shows(page, "晨光", "你是我的力量", "山谷的花", "新的一天")));

        // Each tab click swaps the content under view_container, so each check polls for that
        // tab's own items.
        page.findViewById(R.id.tab_albumlist).performClick();
        assertTrue(StubWait.until(shows(page, "晨光之歌")));
        page.findViewById(R.id.tab_videolist).performClick();
        assertTrue(StubWait.until(shows(page, "晨光 MV", "吉他伴奏教学：新的一天")));
        page.findViewById(R.id.tab_singerdetail).performClick();
        assertTrue(StubWait.until(shows(page, "来自海边小城的男歌手")));
    }

    @Test
    public void boxPage() throws Exception {
        MainActivity main = MainScreen.start();
        ShowDataNode node = new ShowDataNode();
        node.boxId = "3";
        node.boxName = "安静灵修";
        // Column type 4 opens the box page.
        main.onDataItemClick(4, node);
        View page = ((FragmentHomeBox) MainScreen.page(main)).getView();
        assertTrue(StubWait.until(() -> text(page, R.id.tv_songs).equals("(4首)")));
        // Calling findViewById on ll_base limits the title lookup to that subtree.
        assertEquals("安静灵修", text(page.findViewById(R.id.ll_base), R.id.textview_title));
        // Any count from 2500 to 2599 passes, because the server raises the count on each open
        // during a run.
        assertTrue(text(page, R.id.textview_boxhits).matches("播放 25\\d\\d 次")); // each visit counts
        assertTrue(StubWait.until(shows(page, "Still Waters", "静夜", "星光", "你的信实")));
        page.findViewById(R.id.tab_albumdetail).performClick();
        assertTrue(StubWait.until(shows(page, "钢琴与轻柔诗歌，陪你灵修。")));
    }

    /** Opens the page of the item as a list item does, then recreates the screen (e.g. rotated on the page). */
    private static View recreated(int columnType, ShowDataNode node) {
        // setup() takes the activity through create, start and resume before the item is opened.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().onDataItemClick(columnType, node);
        // recreate destroys and rebuilds the activity. The page is then read from the new instance
        // that c.get() returns.
        c.recreate();
        return MainScreen.page(c.get()).getView();
    }

    @Test
    public void pagesRecreatedWithTheScreenKeepTheirItemAndFavourites() throws Exception {
        // Signed in, so the favourite buttons reach the server instead of sending the user to the
        // login page.
        AccountTestSupport.signIn("wx_4f2a9c", "pass9999");
        ShowDataNode node = new ShowDataNode();
        node.boxId = "3";
        node.boxName = "安静灵修";
        View page = recreated(4, node);
        assertTrue(StubWait.until(() -> text(page, R.id.tv_songs).equals("(4首)")));
        assertEquals("安静灵修", text(page.findViewById(R.id.ll_base), R.id.textview_title));
        // The box is favourited and then unfavourited, which leaves it as it was for other tests.
        page.findViewById(R.id.button_unfav).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.button_fav).performClick();

        // The same node is reused and still carries the box fields. Column type 1 makes the page
        // read the album fields.
        node.albumId = "2";
        node.albumName = "恩典之路";
        View album = recreated(1, node);
        assertTrue(StubWait.until(() -> text(album, R.id.tv_songs).equals("(4首)")));
        album.findViewById(R.id.button_unfav).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        album.findViewById(R.id.button_fav).performClick();

        node.singerId = "1";
        node.singerName = "林晨光";
        // The singer page after recreation is checked only for its follower count.
        View singer = recreated(3, node);
        assertTrue(StubWait.until(() -> text(singer, R.id.textview_followers).equals("1280 人关注")));
    }
}
