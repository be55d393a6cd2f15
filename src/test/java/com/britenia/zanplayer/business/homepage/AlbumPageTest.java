/*
 * Opens album pages the way a list-item click does, by calling onDataItemClick with column type 1
 * and a ShowDataNode carrying the album id and name. It then checks what the stub server's replies
 * fill in. The tests cover header fields and song rows, play-all adding the album's songs to the
 * player queue, and tapping the singer name. They also cover tapping support before the reply and
 * favouriting while signed out versus signed in. The signed-in test reports a connected network
 * and binds a DownloadService so the album download can finish, then reads the server's favourite
 * list back over plain HTTP.
 */
package com.britenia.zanplayer.business.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.component.download.DownloadService;
import com.britenia.zanplayer.main.MainActivity;
import com.evlario.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The album page opened from a list item: header and songs from the stand-in, play all, favourite. */
@RunWith(RobolectricTestRunner.class)
public class AlbumPageTest {

    @org.junit.Before
    public void dropPlayer() throws Exception {
        MainScreen.dropPlayer();
    }

    @Before
    public void server() {
        stubserver.StubServer.start();
    }

    /**
     * Assumes the id names a TextView on the page. Any other kind of view makes the cast throw.
     */
    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Every text shown under a view, in order. */
    public static List<String> texts(View v, List<String> out) {
        // Only the TextView's own visibility is checked, so hidden texts are skipped. Children of
        // an invisible ViewGroup are still visited.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Fills only the two fields the album page uses, and column type 1 opens an album page. The
     * cast fails if any other page opened.
     */
    private static FragmentHomeAlbum open(MainActivity main, String id, String name) {
        ShowDataNode node = new ShowDataNode();
        node.albumId = id;
        node.albumName = name;
        main.onDataItemClick(1, node);
        return (FragmentHomeAlbum) MainScreen.page(main);
    }

    @Test
    public void showsAlbumAndPlaysAll() throws Exception {
        AccountTestSupport.reset();
        MainActivity main = MainScreen.start();
        View page = open(main, "2", "恩典之路").getView();
        // The song-count label takes its value only once the album reply arrives, so it is polled.
        // The other header fields are then read once.
        assertTrue(StubWait.until(() -> text(page, R.id.tv_songs).equals("(4首)")));
        assertEquals("恩典之路", text(page, R.id.textview_title));
        assertEquals("苏雨恩", text(page, R.id.textview_singername));
        assertEquals("发行于 2020-06-12", text(page, R.id.textview_publishtime));
        assertEquals("350", text(page, R.id.tv_favs));
        List<String> shown = texts(page.findViewById(R.id.view_container), new ArrayList<>());
        // The full list of shown texts is the failure message, so a failing run prints everything
        // visible.
        for (String song : new String[]{"恩典之路", "感恩的心", "新歌", "你的信实"}) assertTrue(shown + "", shown.contains(song));

        page.findViewById(R.id.button_play).performClick();
        // The result of this wait is not asserted. The assertEquals on the next line reports the
        // toast text if it never arrived.
        StubWait.until(() -> "播放专辑 恩典之路".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("播放专辑 恩典之路", ShadowToast.getTextOfLatestToast());
        List<String> queue = new ArrayList<>();
        for (PlayerTask t : PlayerModel.getInstance(main).getQueue()) queue.add(t.mSongId);
        // Only the last four queue entries are compared, because the queue may already hold songs.
        // subList(size - 4, size) throws if fewer than four are queued.
        assertEquals(List.of("4", "5", "6", "17"), queue.subList(queue.size() - 4, queue.size())); // moved to the end of the queue

        page.findViewById(R.id.ll_singername).performClick(); // the singer's name opens the singer page
        View singer = ((FragmentHomeSinger) MainScreen.page(main)).getView();
        // Polled on the follower count, which only fills once the singer reply arrives.
        assertTrue(StubWait.until(() -> text(singer, R.id.textview_followers).equals("2310 人关注")));
    }

    @Test
    public void supportBeforeTheAlbumArrivesDoesNothing() throws Exception {
        AccountTestSupport.reset();
        MainActivity main = MainScreen.start();
        View page = open(main, "2", "恩典之路").getView();
        // The test passes if the early tap neither crashes nor stops the page from filling in
        // afterwards.
        page.findViewById(R.id.button_sustain).performClick(); // the album has not answered yet
        assertTrue(StubWait.until(() -> text(page, R.id.tv_songs).equals("(4首)")));
    }

    @Test
    public void favouriteNeedsSignIn() throws Exception {
        AccountTestSupport.reset();
        MainActivity main = MainScreen.start();
        View page = open(main, "3", "和声满溢").getView();
        // The label's current text is the failure message.
        assertTrue(text(page, R.id.tv_songs), StubWait.until(() -> text(page, R.id.tv_songs).equals("(2首)")));
        // Signed out, the favourite tap shows a sign-in toast and switches to the login page.
        page.findViewById(R.id.button_unfav).performClick();
        assertEquals("收藏失败，请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals("FragmentLogin", MainScreen.page(main).getClass().getSimpleName());
    }

    @Test
    public void signedInFavouriteReachesTheServer() throws Exception {
        // signIn resets the account singletons and waits for a session, all before the main screen
        // starts.
        AccountTestSupport.signIn("lihua", "pass5678");
        Application app = RuntimeEnvironment.getApplication();
        // Reports an active, connected Wi-Fi network, so network checks before the download pass.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // bindService for DownloadService is answered with the binder of a service that
        // Robolectric has set up, so the download button reaches a running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(new Intent().putExtra("extra_binder_type", 0)));
        MainActivity main = MainScreen.start();
        View page = open(main, "5", "静夜琴声").getView();
        assertTrue(StubWait.until(() -> text(page, R.id.tv_songs).equals("(2首)")));
        page.findViewById(R.id.button_unfav).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // After a successful favourite the two buttons swap: the favourited state shows and the
        // add button hides.
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_fav).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.button_unfav).getVisibility());
        page.findViewById(R.id.button_download).performClick(); // the whole album (songs 11, 12), each song's link asked for first
        // Counts only finished tasks for the album's two songs, so unrelated or unfinished queue
        // entries do not satisfy the wait.
        assertTrue(StubWait.until(() -> DownloadModel.getInstance(main).getTaskQueue().stream()
                .filter(t -> t.state == DownloadTask.STATE_FINISHED && List.of("11", "12").contains(t.songId)).count() == 2));
        // Opening another album and then this one again builds a fresh page. That page has to show
        // the favourite state itself rather than keep the earlier buttons.
        open(main, "1", "晨光之歌");
        View again = open(main, "5", "静夜琴声").getView(); // opened again, it shows as a favourite
        assertEquals(View.VISIBLE, again.findViewById(R.id.button_fav).getVisibility());
        // The session value goes into the query, so the server lists this account's favourite
        // albums.
        String bduss = LoginHelper.getInstance(main).getBdussOrDefault();
        assertTrue(StubWait.until(() -> get("https://backend.example/fav/albums?bduss=" + bduss).contains("静夜琴声")));
    }

    /** What the stand-in answers to a GET. */
    static String get(String url) {
        // Any IOException yields an empty string, so a contains check in a poll just retries
        // instead of failing.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
