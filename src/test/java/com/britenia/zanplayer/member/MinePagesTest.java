/*
 * Exercises the pages the Mine tab opens (my boxes, the favourites pager and the play history)
 * under Robolectric against a local StubServer, plus the sync of the cached favourite and like
 * tables. Most tests sign in, start MainActivity through MainScreen, click a Mine-tab entry looked
 * up by `mine`, then poll with StubWait.until until the asynchronously loaded list reaches the
 * expected size. Expected values are often fetched from the same server through `get`, which
 * appends the current session's bduss, so the page and the test see one account's data. The sync
 * tests insert one row the server accepts and one it refuses, run a sync, and check that only the
 * accepted row leaves the local cache. They then undo both the local rows and the server-side
 * favourites so later tests find the account as before.
 */
package com.britenia.zanplayer.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteAlbums;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteBox;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoritePager;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteSinger;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteSong;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerService;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.request.FavoriteAlbumRequest;
import com.britenia.zanplayer.business.request.FavoriteBoxListManageRequest;
import com.britenia.zanplayer.business.request.FavoriteSingerRequest;
import com.britenia.zanplayer.business.request.FavoriteSongRequest;
import com.britenia.zanplayer.business.request.LikeSongRequest;
import com.britenia.zanplayer.business.request.MyBoxListManageRequest;
import com.britenia.zanplayer.component.dbmanager.FavoriteAlbumTable;
import com.britenia.zanplayer.component.dbmanager.FavoriteSingerTable;
import com.britenia.zanplayer.component.dbmanager.FavoriteSongTable;
import com.britenia.zanplayer.component.dbmanager.LikeSongTable;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.box.ChangeBoxActivity;
import com.britenia.zanplayer.member.box.FragmentMyBox;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.evlario.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Boxes, favourites and history as the Mine tab opens them, against the stand-in's lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the player parcels the cover bitmap into the media session
public class MinePagesTest {

    /**
     * Runs before every test, so each one starts after MainScreen.dropPlayer instead of inheriting
     * whatever player state an earlier test in the class left behind.
     */
    @org.junit.Before
    public void dropPlayer() throws Exception {
        MainScreen.dropPlayer();
    }

    /**
     * Static and class-wide, so the stub server is started once before the first test of this
     * class rather than once per test.
     */
    @org.junit.BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    /**
     * Runs after every test, pass or fail, so a session signed in by one test does not carry into
     * the next; the signed-out test below relies on this.
     */
    @After
    public void leaveNoSession() throws Exception {
        AccountTestSupport.reset();
    }

    /**
     * Finds the attached fragment whose simple class name is FragmentPageMine, matching by name
     * rather than by type, and looks the id up in its root view. With no such fragment, it throws
     * an AssertionError naming the missing tab, so the test fails with a clear reason.
     */
    private static View mine(MainActivity main, int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals("FragmentPageMine")) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no Mine tab");
    }

    /**
     * Reads the session token via getBdussOrDefault and appends it as "&bduss=", so pathAndQuery
     * must already carry a "?" query. For example, "/box/userbox?limit=10&offset=0" becomes that
     * path followed by "&bduss=" and the token. The body is decoded as UTF-8, and
     * try-with-resources closes the stream even when reading fails.
     */
    private static String get(String pathAndQuery) throws Exception {
        String bduss = LoginHelper.getInstance(RuntimeEnvironment.getApplication()).getBdussOrDefault();
        try (InputStream in = new URL("https://backend.example" + pathAndQuery + "&bduss=" + bduss).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The id names the pull-to-refresh wrapper, not a ListView; the rows and the adapter live on
     * the inner view that getRefreshableView returns.
     */
    private static ListView list(View root) {
        return ((PullToRefreshSimpleListView) root.findViewById(R.id.listview)).getRefreshableView();
    }

    /**
     * Counts data rows only. The adapter count includes the header and footer views added to the
     * ListView, so both are subtracted: a count of 5 with one header and one footer gives 3. A
     * null adapter means nothing has loaded yet and counts as 0.
     */
    private static int rows(ListView l) {
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    @Test
    public void myBoxesListTheUsersBoxesAndMoreOpensTheEditor() throws Exception {
        AccountTestSupport.signIn("xiaoming", "pass1234");
        MainActivity main = MainScreen.start();
        // The "more" link beside the Mine tab's box section opens the user's box list as the
        // current page.
        mine(main, R.id.textview_more).performClick();
        Fragment page = MainScreen.page(main);
        assertTrue(page instanceof FragmentMyBox);
        ListView l = list(page.getView());
        // The list fills asynchronously from the server, so the test waits for the first row
        // before comparing counts.
        assertTrue(StubWait.until(() -> rows(l) > 0));
        // Counts the "boxId" keys in the raw JSON: n occurrences split the body into n+1 pieces,
        // so two boxes give 3 pieces and the count is 2. The query asks for the first 10 boxes
        // only.
        int own = get("/box/userbox?limit=10&offset=0").split("\"boxId\"").length - 1;
        assertEquals(own, rows(l));

        // Builds the first data row directly from the adapter, skipping the header positions, so
        // its views can be read and clicked without a layout pass.
        View row = l.getAdapter().getView(l.getHeaderViewsCount(), null, l);
        String name = ((TextView) row.findViewById(R.id.textview_title)).getText().toString();
        row.findViewById(R.id.btn_more).performClick();
        // Clicking the row's more button does not open the editor in place. It starts
        // ChangeBoxActivity, and the recorded intent is checked for the row's name and for a
        // positive boxId, where the default of -1 catches a missing extra.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangeBoxActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(name, edit.getStringExtra("boxName"));
        assertTrue(edit.getIntExtra("boxId", -1) > 0);
    }

    /**
     * No sign-in here: the refresh must end even though the signed-out request cannot load the
     * user's boxes.
     */
    @Test
    public void pullingDownMyBoxesSignedOutEndsTheRefresh() throws Exception {
        MainActivity main = MainScreen.start();
        mine(main, R.id.textview_more).performClick();
        FragmentMyBox page = (FragmentMyBox) MainScreen.page(main);
        PullToRefreshSimpleListView pull = page.getView().findViewById(R.id.listview);
        // as a released pull-down does: the header turns to refreshing and the page is told
        pull.setHeaderRefreshing();
        page.onHeaderRefreshing();
        // the header closes within 200 ms; its loading dots never let the looper idle, so tasks run one at a time
        SystemClock.sleep(300);
        // At most 1000 tasks are run, so a header that never closes ends the loop and fails the
        // assertion instead of hanging the test.
        for (int i = 0; i < 1000 && pull.isHeaderRefreshing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(pull.isHeaderRefreshing());
    }

    /**
     * Returns the first fragment in the pager's child FragmentManager that is an instance of the
     * class, subclasses included. It throws an AssertionError naming the class when there is none.
     */
    private static <T extends Fragment> T child(Fragment pager, Class<T> c) {
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return c.cast(f);
            }
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    @Test
    public void favouritesPagerListsEachKindAndRemovesASong() throws Exception {
        AccountTestSupport.signIn("wx_4f2a9c", "pass9999");
        // Adds one favourite of each kind (song 3, album 2, artist 2, box 1) straight through the
        // server before the page opens, so each tab has exactly one row to show. Each reply must
        // contain 22000.
        for (String fav : new String[]{"/fav/song?songId=3", "/fav/album?albumId=2", "/fav/artist?artistId=2", "/fav/box?boxId=1"}) {
            assertTrue(get(fav).contains("22000"));
        }
        MainActivity main = MainScreen.start();
        mine(main, R.id.ll_myfavorite).performClick();
        Fragment pager = MainScreen.page(main);
        assertTrue(pager instanceof FragmentFavoritePager);
        ListView songs = list(child(pager, FragmentFavoriteSong.class).getView());
        // Exactly one song row is expected, the one added above, so this account must start the
        // test with no other favourite songs.
        assertTrue(StubWait.until(() -> rows(songs) == 1));
        // tabs and kinds are parallel arrays: clicking tabs[i] must reveal a fragment of kinds[i],
        // and idling the main looper lets the fragment transaction commit before it is looked up.
        int[] tabs = {R.id.album_search_result, R.id.singer_search_result, R.id.box_search_result};
        Class<?>[] kinds = {FragmentFavoriteAlbums.class, FragmentFavoriteSinger.class, FragmentFavoriteBox.class};
        for (int i = 0; i < tabs.length; i++) {
            pager.getView().findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            @SuppressWarnings("unchecked") Fragment f = child(pager, (Class<Fragment>) kinds[i]);
            assertFalse(f.isHidden());
            ListView l = list(f.getView());
            // The assertion message is the fragment's class name, so a failure says which kind of
            // favourite did not load.
            assertTrue(kinds[i].getSimpleName(), StubWait.until(() -> rows(l) == 1));
        }

        pager.getView().findViewById(R.id.song_search_result).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View songPage = child(pager, FragmentFavoriteSong.class).getView();
        // Edit mode, then select all: with one song selected, the delete button's label must carry
        // a count of 1.
        pager.getView().findViewById(R.id.btn_edit).performClick();
        songPage.findViewById(R.id.chk_select_all).performClick();
        assertEquals("删除(1)", ((TextView) songPage.findViewById(R.id.chk_delete_select)).getText().toString());
        songPage.findViewById(R.id.chk_delete_select).performClick();
        // The row leaves the list at once, while the server removal completes asynchronously. The
        // poll below treats a request that throws as "not yet removed" and keeps waiting.
        assertEquals(0, rows(songs));
        assertTrue(StubWait.until(() -> {
            try {
                return !get("/fav/songs?page=1&limit=20").contains("\"3\"");
            } catch (Exception e) {
                return false;
            }
        }));
        // The song was already removed through the page. These requests cancel the other three
        // favourites so the account is back to its earlier state for later tests.
        for (String fav : new String[]{"/fav/album?albumId=2", "/fav/artist?artistId=2", "/fav/box?boxId=1"}) {
            get(fav + "&action=cancel");
        }
    }

    /** How many listeners a favourites table gains from opening the favourites and leaving them again. */
    private static int listenersLeftByFavourites(Object table, String field) throws Exception {
        // Reads the table's private listener list by reflection, counting before the favourites
        // pager opens and again after the back press has closed it. A result of 0 means that every
        // listener the pages added was removed when they went away. Callers pass the field name
        // because the song table calls it mListeners while the singer and album tables call it
        // listeners.
        java.lang.reflect.Field f = table.getClass().getDeclaredField(field);
        f.setAccessible(true);
        MainActivity main = MainScreen.start();
        int before = ((java.util.List<?>) f.get(table)).size();
        mine(main, R.id.ll_myfavorite).performClick();
        assertTrue(MainScreen.page(main) instanceof FragmentFavoritePager);
        main.onBackPressed();
        // Idling lets the back-stack pop finish, so the page is gone and its views are destroyed
        // before the second count is taken.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainScreen.page(main) == null);
        return ((java.util.List<?>) f.get(table)).size() - before;
    }

    @Test
    public void leavingTheFavouritesLetsTheSongTableGoOfTheSongPage() throws Exception {
        assertEquals(0, listenersLeftByFavourites(FavoriteSongTable.getInstance(RuntimeEnvironment.getApplication()), "mListeners"));
    }

    @Test
    public void leavingTheFavouritesLetsTheSingerTableGoOfTheSingerPage() throws Exception {
        assertEquals(0, listenersLeftByFavourites(FavoriteSingerTable.getInstance(RuntimeEnvironment.getApplication()), "listeners"));
    }

    @Test
    public void leavingTheFavouritesLetsTheAlbumTableGoOfTheAlbumPage() throws Exception {
        assertEquals(0, listenersLeftByFavourites(FavoriteAlbumTable.getInstance(RuntimeEnvironment.getApplication()), "listeners"));
    }

    /**
     * True when any cached task has this song id. getCachedTasks must already be non-null, which
     * is why callers first wait for the table to load.
     */
    private static boolean cached(FavoriteSongTable table, String songId) {
        return table.getCachedTasks().stream().anyMatch(t -> songId.equals(t.mSongId));
    }

    @Test
    public void syncKeepsACachedSongTheServerRefuses() throws Exception {
        AccountTestSupport.signIn("wx_4f2a9c", "pass9999");
        FavoriteSongTable table = FavoriteSongTable.getInstance(RuntimeEnvironment.getApplication());
        table.loadFromDatabase();
        // loadFromDatabase completes asynchronously; until the cache is non-null, the `cached`
        // helper could not be called.
        assertTrue(StubWait.until(() -> table.getCachedTasks() != null));
        PlayerTask known = new PlayerTask(), unknown = new PlayerTask();
        known.mSongId = "3";
        unknown.mSongId = "999999"; // not in the stand-in's catalogue: refused
        // Song 3 is one the server accepts, while 999999 is one it refuses. Both go into the local
        // table first so that the sync has something to upload.
        table.insertTasks(new PlayerTask[]{known, unknown}, false);
        assertTrue(StubWait.until(() -> cached(table, "999999") && cached(table, "3")));

        new FavoriteSongRequest().syncFavoriteSongs(RuntimeEnvironment.getApplication());
        // After the sync, the accepted song leaves the local cache, and the next assertion finds
        // it among the server's favourite songs instead.
        assertTrue(StubWait.until(() -> !cached(table, "3")));
        assertTrue(get("/fav/songs?page=1&limit=20").contains("\"mSongId\":3,"));
        assertTrue(cached(table, "999999"));
        // Clears the refused row locally and the accepted one on the server so the table and the
        // account end as they began.
        table.deleteTasks(new PlayerTask[]{unknown}, false);
        get("/fav/song?songId=3&action=cancel");
    }

    @Test
    public void likeSyncKeepsACachedSongTheServerRefuses() throws Exception {
        AccountTestSupport.signIn("wx_4f2a9c", "pass9999");
        LikeSongTable table = LikeSongTable.getInstance(RuntimeEnvironment.getApplication());
        table.loadAllSongs();
        assertTrue(StubWait.until(() -> table.getCachedSongs() != null));
        PlayerTask known = new PlayerTask(), unknown = new PlayerTask();
        known.mSongId = "3";
        unknown.mSongId = "999999"; // not in the stand-in's catalogue: refused
        table.insertSongs(new PlayerTask[]{known, unknown}, false);
        // The same check as the `cached` helper, but over the like table's getCachedSongs.
        java.util.function.Predicate<String> cached = id -> table.getCachedSongs().stream().anyMatch(t -> id.equals(t.mSongId));
        assertTrue(StubWait.until(() -> cached.test("999999") && cached.test("3")));

        new LikeSongRequest().syncLikeSongs(RuntimeEnvironment.getApplication());
        assertTrue(StubWait.until(() -> !cached.test("3")));
        // The liked song must now be listed by the server's /show/songs endpoint, and the refused
        // id must still be cached locally.
        assertTrue(get("/show/songs?page=1&limit=20").contains("\"mSongId\":3,"));
        assertTrue(cached.test("999999"));
        table.deleteSongs(new PlayerTask[]{unknown}, false);
        get("/show/song?songId=3&action=cancel");
    }

    @Test
    public void syncKeepsACachedSingerAndAlbumTheServerRefuses() throws Exception {
        AccountTestSupport.signIn("wx_4f2a9c", "pass9999");
        Application app = RuntimeEnvironment.getApplication();
        FavoriteSingerTable singers = FavoriteSingerTable.getInstance(app);
        FavoriteAlbumTable albums = FavoriteAlbumTable.getInstance(app);
        singers.loadFromDatabase();
        albums.loadFromDatabase();
        assertTrue(StubWait.until(() -> singers.getCachedNodes() != null && albums.getCachedNodes() != null));
        ShowDataNode[] s = {new ShowDataNode(), new ShowDataNode()}, a = {new ShowDataNode(), new ShowDataNode()};
        // Chained assignment gives the singer row and the album row the same id, so one accepted
        // id (2) and one refused id (999999) are tested in each table.
        s[0].singerId = a[0].albumId = "2";
        s[1].singerId = a[1].albumId = "999999"; // not in the stand-in's catalogue: refused
        singers.insertNodes(s, false);
        albums.insertNodes(a, false);
        assertTrue(StubWait.until(() -> singers.getCachedNodes().stream().anyMatch(n -> "999999".equals(n.singerId))
                && albums.getCachedNodes().stream().anyMatch(n -> "999999".equals(n.albumId)))); // both rows of each are in

        new FavoriteSingerRequest().syncFavoriteSingers(app);
        new FavoriteAlbumRequest().syncAlbums(app);
        // Both syncs run before this single wait, which passes only once id 2 has left both
        // caches.
        assertTrue(StubWait.until(() -> singers.getCachedNodes().stream().noneMatch(n -> "2".equals(n.singerId))
                && albums.getCachedNodes().stream().noneMatch(n -> "2".equals(n.albumId))));
        assertTrue(singers.getCachedNodes().stream().anyMatch(n -> "999999".equals(n.singerId)));
        assertTrue(albums.getCachedNodes().stream().anyMatch(n -> "999999".equals(n.albumId)));
        // Undoes the refused rows locally and the accepted ones on the server, as in the song
        // tests.
        singers.deleteNodes(new ShowDataNode[]{s[1]}, false);
        albums.deleteNodes(new ShowDataNode[]{a[1]}, false);
        get("/fav/artist?artistId=2&action=cancel");
        get("/fav/album?albumId=2&action=cancel");
    }

    /**
     * Overload of `cached` for the album table, matching on albumId; it needs the album cache to
     * be loaded.
     */
    private static boolean cached(FavoriteAlbumTable table, String albumId) {
        return table.getCachedNodes().stream().anyMatch(n -> albumId.equals(n.albumId));
    }

    @Test
    public void boxSyncKeepsACachedRowTheServerRefuses() throws Exception {
        AccountTestSupport.signIn("wx_4f2a9c", "pass9999");
        FavoriteAlbumTable albums = FavoriteAlbumTable.getInstance(RuntimeEnvironment.getApplication());
        albums.loadFromDatabase();
        assertTrue(StubWait.until(() -> albums.getCachedNodes() != null));
        ShowDataNode[] a = {new ShowDataNode(), new ShowDataNode()};
        // Each row carries the same id as albumId and boxId, so it serves the `cached` check by
        // albumId and the box syncs by boxId; box 1 is accepted and 999999 refused.
        a[0].albumId = a[0].boxId = "1";
        a[1].albumId = a[1].boxId = "999999"; // no such box: refused
        albums.insertNodes(a, false);
        assertTrue(StubWait.until(() -> cached(albums, "1") && cached(albums, "999999")));

        // First sync, through MyBoxListManageRequest: the accepted row leaves the cache while the
        // refused one stays.
        new MyBoxListManageRequest().syncFavoriteAlbums(RuntimeEnvironment.getApplication());
        assertTrue(StubWait.until(() -> !cached(albums, "1")));
        assertTrue(cached(albums, "999999"));
        // Box 1 is put back so the second sync, through FavoriteBoxListManageRequest, again has an
        // accepted row to drop, and it is checked the same way.
        albums.insertNodes(new ShowDataNode[]{a[0]}, false);
        assertTrue(StubWait.until(() -> cached(albums, "1")));
        new FavoriteBoxListManageRequest().syncAlbums(RuntimeEnvironment.getApplication());
        assertTrue(StubWait.until(() -> !cached(albums, "1")));
        assertTrue(cached(albums, "999999"));
        albums.deleteNodes(new ShowDataNode[]{a[1]}, false);
    }

    @Test
    public void aPlayedSongShowsInTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED)); // on Wi-Fi: no mobile-data prompt
        // Every media source reports a duration of 8000 ms and no preparation delay, so playback
        // can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Binding to PlayerService is answered with the binder of a service Robolectric has
        // created, so the player model can connect in the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.setupService(PlayerService.class).onBind(new Intent()));
        AccountTestSupport.signIn("wx_4f2a9c", "pass9999");
        MainActivity main = MainScreen.start();
        mine(main, R.id.ll_myhistory).performClick();
        View history = MainScreen.page(main).getView();
        // Before anything is played, the history page shows its empty-panel text.
        assertEquals("您还没有播放过任何歌曲", ((TextView) history.findViewById(R.id.textview_emptypanel_text1)).getText().toString());
        // Closes the history page and lets the transaction finish, so the later click opens a
        // fresh page that reads the history again.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        com.britenia.zanplayer.business.player.PlayerModel player = com.britenia.zanplayer.business.player.PlayerModel.getInstance(app);
        // Queues song 2 with its name and "1" as the third argument, then plays it by id; the
        // playing song is what the history should record.
        player.createTaskFull("2", "你是我的力量", "1", null, null, null);
        assertTrue(player.playById("2"));
        assertTrue(StubWait.until(player::isPlaying));
        mine(main, R.id.ll_myhistory).performClick();
        ListView l = (ListView) MainScreen.page(main).getView().findViewById(R.id.listview);
        // The history list is a plain ListView without headers, so one song played gives an
        // adapter count of exactly 1.
        assertTrue(StubWait.until(() -> l.getAdapter() != null && l.getAdapter().getCount() == 1));
        View row = l.getAdapter().getView(0, null, l);
        assertEquals("你是我的力量", ((TextView) row.findViewById(R.id.textview_title)).getText().toString());
        assertTrue(StubWait.until(() -> { // no cover address: the placeholder shows (Picasso hands it over after its 200 ms batch)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return ((android.widget.ImageView) row.findViewById(R.id.image)).getDrawable() != null;
        }));
    }
}
