/*
 * Tests the player panel of MainActivity under Robolectric against the stub server. setUp signs in
 * and makes MediaPlayer shadows report an 8-second track. It also reports a Wi-Fi network and
 * binds PlayerService and DownloadService to services Robolectric creates, then starts the main
 * screen and takes the PlayerModel instance. Tests queue songs with `play`, which does what a song
 * row of a list does, and wait with `playing` until the model reports that song. They then click
 * views, idle the main looper, and assert on the model, toasts, dialogs, notifications and
 * listener lists read by reflection. Shared state changed inside a test, such as HTTP middleware,
 * is undone in a finally block, and the before-and-after dropPlayer rebuilds the models for each
 * test.
 */
package com.britenia.zanplayer.member.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.download.FragmentDownload;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.business.login.FragmentLogin;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.component.dbmanager.FavoriteSongTable;
import com.britenia.zanplayer.component.dbmanager.LikeSongTable;
import com.britenia.zanplayer.component.download.DownloadService;
import com.britenia.zanplayer.member.player.box.ChooseBoxFragment;
import com.britenia.zanplayer.business.player.PlayerService;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.main.TimerActivity;
import com.britenia.zanplayer.widget.lrcview.LrcRow;
import com.britenia.zanplayer.widget.lrcview.ZanLrcView;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;
import com.evlario.android.R;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware.GetSocketData;
import com.koushikdutta.async.http.SimpleMiddleware;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The player panel of the main screen: a song played from a list shows in it, and its buttons, queue, lyrics and notification act on PlayerModel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the cover bitmap is parcelled into the media session
public class PlayerPanelTest {
    /**
     * Reassigned by the recreate test, so helpers such as `click` always act on the current
     * activity.
     */
    private MainActivity main;
    private PlayerModel model;
    /**
     * Kept so the notification test can hand the notification's intents straight to this service's
     * onStartCommand.
     */
    private PlayerService service;

    /**
     * The method runs both before and after each test, so neither this test nor the next one sees
     * models bound to another test's services.
     */
    @Before
    @After
    public void dropModels() throws Exception {
        MainScreen.dropPlayer(); // fresh models bound to each test's services
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.start();
        AccountTestSupport.signIn("xiaoming", "pass1234");
        // Each source reports 8000 ms with no preparation delay. Tests that need longer songs
        // replace the provider themselves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // A Wi-Fi connection keeps playback from asking about mobile data; the mobile-data test
        // overrides this to get the prompt.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        service = Robolectric.setupService(PlayerService.class);
        // Binding is matched per intent, so PlayerService and DownloadService each get their own
        // binder. The DownloadService binder is taken from an onBind call with extra_binder_type
        // 0.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
                new ComponentName(app, PlayerService.class), service.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class), new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(new Intent().putExtra("extra_binder_type", 0)));
        main = MainScreen.start();
        model = PlayerModel.getInstance(app);
    }

    /** What a song row of a column calls (ShowTemplateView → onDataItemClick with show type 2). */
    static void play(MainActivity main, String id, String name) {
        // Only the fields the click path reads are set. Every song is given album "1".
        ShowDataNode node = new ShowDataNode();
        node.songId = id;
        node.songName = name;
        node.albumId = "1";
        main.onDataItemClick(2, node);
    }

    /**
     * Both conditions are needed: isPlaying alone can still be true for the previous song right
     * after a new one is queued.
     */
    private void playing(String id) {
        assertTrue(StubWait.until(() -> model.isPlaying() && id.equals(model.getPlayingTask().mSongId)));
    }

    /**
     * Idling after the click runs the work that the click posts to the main looper, so assertions
     * see its effects.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void songFromAListShowsInThePlayerBar() {
        play(main, "2", "你是我的力量");
        playing("2");
        assertEquals("你是我的力量", ((TextView) main.findViewById(R.id.textview_song_collapsed)).getText().toString());
        // The singer comes with the song info from the stand-in.
        assertTrue(StubWait.until(() -> "林晨光".equals(((TextView) main.findViewById(R.id.textview_singer_collapsed)).getText().toString())));
    }

    @Test
    public void buttonsDrivePlayPauseNextAndPrevious() {
        play(main, "1", "晨光");
        play(main, "2", "你是我的力量");
        playing("2");
        click(R.id.button_pause_collapsed);
        assertFalse(model.isPlaying());
        assertTrue(main.findViewById(R.id.button_play_collapsed).isShown());
        click(R.id.button_play_collapsed);
        assertTrue(model.isPlaying());
        // The queue is 1 then 2 and 2 is playing, which is why next lands on song 1 and prev
        // returns to 2.
        click(R.id.button_next); // the last song wraps to the first
        playing("1");
        click(R.id.button_prev);
        playing("2");
        // Sent as a broadcast rather than a view click, so it goes through the manifest's
        // media-button receiver into the same next action.
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        playing("1"); // a headset's next key, through the manifest's media-button receiver
    }

    @Test
    public void orderButtonCyclesListShuffleSingle() {
        // Toasts in the order the button steps through the play orders, starting from the default.
        String[] toasts = {"随机播放", "单曲循环", "列表循环"};
        for (int i = 0; i < 3; i++) {
            click(R.id.button_order);
            // Expected order after click i: i=0 gives 2, i=1 gives 3, and i=2 gives 4, which is
            // above 3 and so wraps to 1. The orders therefore cycle 1 → 2 → 3 → 1.
            assertEquals(i + 2 > 3 ? 1 : i + 2, model.getPlayOrder());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    /** Expands the player and opens its detail tab: the song's title, singer, album and the boxes holding it. */
    private View detailPage() {
        // Tapping the bar starts the expand animation. Twenty steps of 100 ms on the looper, each
        // followed by computeScroll, drive the panel's scroller to its end, since no frames are
        // drawn.
        click(R.id.layout_collapsed);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            panel.computeScroll();
        }
        click(R.id.tab_rl_detail);
        View pager = main.findViewById(R.id.vp_center);
        // The detail tab's view is built asynchronously, so the page waits for its box list to
        // exist before returning the pager.
        assertTrue(StubWait.until(() -> pager.findViewById(R.id.refresh_listview) != null));
        return pager;
    }

    private static int boxRows(View detail) {
        // Uses the adapter's full count with no header subtraction, and expects the adapter to be
        // set once the list exists.
        return ((ListView) detail.findViewById(R.id.refresh_listview)).getAdapter().getCount();
    }

    @Test
    public void detailTabDropsTheBoxesOfThePreviousSong() {
        play(main, "1", "晨光");
        playing("1");
        View detail = detailPage();
        // Song 1 must show its two boxes first, so the later drop to 0 shows the old rows being
        // cleared.
        assertTrue(StubWait.until(() -> boxRows(detail) == 2)); // song 1 is in two public boxes
        play(main, "999", "无名"); // the stand-in has no song 999: its detail comes without a box list
        assertTrue(StubWait.until(() -> boxRows(detail) == 0));
    }

    @Test
    public void detailTabKeepsTheNewSongWhenTheEarlierSongsDetailComesLate() {
        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        List<GetSocketData> held = new CopyOnWriteArrayList<>();
        AtomicInteger done1 = new AtomicInteger(), done3 = new AtomicInteger();
        // Holds every request for song 1's detail and counts completed detail requests for songs 1
        // and 3.
        SimpleMiddleware late = new SimpleMiddleware() { // song 1's detail requests wait until released
            @Override
            public Cancellable getSocket(GetSocketData data) {
                // Returning null leaves other requests to the rest of the middleware chain. For
                // song 1's detail, the socket data is kept and a cancellable returned without a
                // socket, so that request stalls until it is released.
                if (!data.request.getUri().toString().endsWith("/song/detail?id=1")) return null;
                held.add(data);
                return new SimpleCancellable();
            }

            @Override
            public void onResponseComplete(OnResponseCompleteData data) {
                String uri = data.request.getUri().toString();
                if (uri.endsWith("/song/detail?id=1")) done1.incrementAndGet();
                if (uri.endsWith("/song/detail?id=3")) done3.incrementAndGet();
            }
        };
        // Inserted into the default client, which the app's requests use; it is removed in the
        // finally block so later tests are unaffected.
        client.insertMiddleware(late);
        try {
            play(main, "1", "晨光");
            play(main, "3", "山谷的花");
            playing("3");
            View detail = detailPage();
            // Song 3's detail must have completed before song 1's is released, so the earlier
            // song's reply arrives last.
            assertTrue(StubWait.until(() -> !held.isEmpty() && done3.get() > 0));
            for (GetSocketData data : held) {
                // Each held request is resumed on the client's own server thread by handing it to
                // the SSL socket middleware, which opens the connection it was waiting for.
                client.getServer().post(() -> client.getSSLSocketMiddleware().getSocket(data));
            }
            assertTrue(StubWait.until(() -> done1.get() == held.size()));
            long settled = System.currentTimeMillis() + 500; // the app's callback runs after the middleware's
            // The result is ignored: this only waits half a second of wall time so the app's
            // handling of song 1's late reply has run before the asserts.
            StubWait.until(() -> System.currentTimeMillis() > settled);
            // The title and box list must still belong to song 3, which means the late reply for
            // song 1 was not applied.
            assertEquals("山谷的花", ((TextView) detail.findViewById(R.id.tv_box_title)).getText().toString());
            assertEquals(0, boxRows(detail)); // song 3 is only in a private box
        } finally {
            client.getMiddleware().remove(late);
        }
    }

    @Test
    public void playlistDialogListsTheQueueAndRemovesASong() {
        play(main, "1", "晨光");
        play(main, "2", "你是我的力量");
        play(main, "3", "山谷的花");
        playing("3");
        click(R.id.button_playlist_collapsed);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview);
        // The dialog's ListView is never laid out, so populateItems creates its child rows before
        // they are counted and read.
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        // Row 1 is the second song queued, song 2.
        assertEquals("你是我的力量", ((TextView) list.getChildAt(1).findViewById(R.id.textview_title)).getText().toString());
        list.getChildAt(1).findViewById(R.id.button_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        // After deleting row 1, the model's queue keeps songs 1 and 3 in their original order.
        assertEquals(List.of("1", "3"), List.of(model.getQueue().get(0).mSongId, model.getQueue().get(1).mSongId));
    }

    @Test
    public void closedPlaylistDialogsLeaveThePlayerModel() {
        click(R.id.button_playlist_collapsed);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first dialog is the playlist, closed through its close button; the chooser is then
        // opened from a second playlist dialog and closed the same way.
        dialog.findViewById(R.id.btn_close).performClick();
        click(R.id.button_playlist_collapsed);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add).performClick(); // the song chooser
        shadowOf(Looper.getMainLooper()).idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the model's private publisher and then that publisher's listener list; closed
        // dialogs must not stay subscribed.
        List<?> listeners = (List<?>) field(field(model, "publisher"), "listeners");
        assertFalse(listeners.contains(dialog));
        assertFalse(listeners.contains(chooser));
    }

    @Test
    public void playerViewLeavesTheSongTablesWhileOffTheWindowAndComesBack() {
        View view = main.findViewById(R.id.layout_playerView);
        ViewGroup parent = (ViewGroup) view.getParent();
        // The like table's list is called listeners and the favourite table's is called
        // mListeners, so each is read by its own name.
        List<?> likes = (List<?>) field(LikeSongTable.getInstance(main), "listeners");
        List<?> favorites = (List<?>) field(FavoriteSongTable.getInstance(main), "mListeners");
        int likeCount = likes.size(), favoriteCount = favorites.size();
        // Taking the player view off the window must remove exactly one listener from each table,
        // and putting it back must restore exactly one.
        parent.removeView(view);
        assertEquals(likeCount - 1, likes.size());
        assertEquals(favoriteCount - 1, favorites.size());
        parent.addView(view);
        assertEquals(likeCount, likes.size());
        assertEquals(favoriteCount, favorites.size());
        // Playing after the view is re-attached checks that it was subscribed to player events
        // again, not only to the tables.
        play(main, "2", "你是我的力量"); // the player events reach the view again
        playing("2");
        assertEquals("你是我的力量", ((TextView) main.findViewById(R.id.textview_song_collapsed)).getText().toString());
    }

    private static Object field(Object o, String name) {
        // Looks only at fields declared on the object's runtime class, not inherited ones. Any
        // reflection failure becomes an AssertionError, so the calling test fails rather than the
        // helper throwing a checked exception.
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String firstLine(ZanLrcView lrc) {
        List<?> rows = (List<?>) field(lrc, "rows");
        // Returns null while no lyric rows are loaded, so a StubWait.until polling for a line
        // keeps waiting rather than failing.
        return rows.isEmpty() ? null : ((LrcRow) rows.get(0)).content;
    }

    @Test
    public void lyricPageFollowsTheSongAndThePlayhead() {
        // A 60-second song lasts well beyond the 5.5 s of playback advanced below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        play(main, "1", "晨光");
        play(main, "2", "你是我的力量");
        playing("2");
        click(R.id.layout_collapsed); // tapping the bar expands the player
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            panel.computeScroll();
        }
        // The panel must be fully expanded before the lyric tab can be clicked.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        click(R.id.tab_rl_lyric);
        assertTrue(StubWait.until(() -> main.findViewById(R.id.zanlrcview_lyric) != null));
        ZanLrcView lrc = main.findViewById(R.id.zanlrcview_lyric);
        // The first lyric line of song 2 shows that the lyric for the playing song has loaded.
        assertTrue(StubWait.until(() -> "当我软弱的时候".equals(firstLine(lrc))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500)); // the stand-in times lines at 1, 5, 9 s
        // 5.5 s lies between the lines timed at 5 s and 9 s, so the current row is index 1, the
        // second line.
        assertEquals(1, field(lrc, "currentRow"));
        // With the queue 1, 2 and song 2 playing, next wraps to song 1, whose lyric must then
        // replace song 2's.
        click(R.id.button_next);
        playing("1");
        assertTrue(StubWait.until(() -> "清晨的光照进窗".equals(firstLine(lrc))));
    }

    @Test
    public void notificationShowsTheSongAndItsPauseActionPauses() throws Exception {
        play(main, "3", "山谷的花");
        playing("3");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(StubWait.until(() -> {
            // Polls until the notification shows both the song's title and its singer, because the
            // singer arrives later with the song info.
            Notification n = shadowOf(nm).getNotification(PlayerService.NOTIFICATION_ID);
            return n != null && "山谷的花".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && "林晨光".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }));
        Notification n = shadowOf(nm).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals("暂停", n.actions[1].title.toString());
        // The pending intent is not fired. Its saved intent is passed straight to the service's
        // onStartCommand, as the system would deliver it.
        Intent pause = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        service.onStartCommand(pause, 0, 1);
        assertTrue(StubWait.until(() -> !model.isPlaying()));
        // The notification is read again after the pause, since its actions are rebuilt for the
        // paused state. Action 2 must resume playback.
        Intent next = shadowOf(shadowOf(nm).getNotification(PlayerService.NOTIFICATION_ID).actions[2].actionIntent).getSavedIntent();
        service.onStartCommand(next, 0, 2);
        assertTrue(StubWait.until(() -> model.isPlaying()));
    }

    @Test
    public void sleepTimerWithStopAfterCurrentLetsTheSongEndThenStops() {
        // A 15-minute song runs longer than the 10-minute timer, so "stop after current" has a
        // song to let finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15 * 60000, 0));
        play(main, "1", "晨光");
        play(main, "2", "你是我的力量");
        playing("2");
        main.findViewById(R.id.rl_timer_stop).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, started).setup().get();
        // The first click on btn_stop_setting turns on stopping after the current song; the second
        // click, further down, turns it off.
        timer.findViewById(R.id.btn_stop_setting).performClick();
        timer.findViewById(R.id.item_10min).performClick();
        // 10 min 1 s is just past the timer, and 6 more minutes, 16 min 1 s in all, is past the
        // song's 15-minute end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
        assertTrue(model.isPlaying()); // time is up, but the song plays on to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(StubWait.until(() -> !model.isPlaying()));
        assertEquals("2", model.getPlayingTask().mSongId); // stopped, not moved on
        play(main, "1", "晨光");
        playing("1");
        timer.findViewById(R.id.btn_stop_setting).performClick(); // off: the time up stops playback at once
        timer.findViewById(R.id.item_10min).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
        // With the option off, the timer stops playback at once, and the bar then shows its play
        // button.
        assertTrue(main.findViewById(R.id.button_play_collapsed).isShown());
    }

    private String toast(int res) {
        return main.getString(res);
    }

    @Test
    public void addButtonPutsThePlayingSongIntoABoxOfTheUser() {
        play(main, "4", "恩典之路");
        playing("4");
        click(R.id.button_add);
        View page = ((ChooseBoxFragment) MainScreen.page(main)).getView();
        // nanoTime modulo 100000 adds up to five digits, so repeated runs against the same server
        // create boxes with different names.
        String name = "tplayer" + System.nanoTime() % 100000;
        page.findViewById(R.id.btn_add).performClick(); // 新建歌单
        ((EditText) page.findViewById(R.id.et_title)).setText(name);
        page.findViewById(R.id.btn_create).performClick();
        assertTrue(StubWait.until(() -> toast(R.string.add_success).equals(ShadowToast.getTextOfLatestToast())));
        // A successful add closes the box page.
        assertFalse(MainScreen.page(main) instanceof ChooseBoxFragment);
        // The new box is listed next time; the song is in it already.
        click(R.id.button_add);
        addToListedBoxAgain(name);
    }

    @Test
    public void boxPageRecreatedWithTheScreenStillAddsThePlayingSong() {
        // Built with its own controller rather than MainScreen.start so the test can call
        // recreate; main must be re-read after recreating because the old activity is destroyed.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        play(main, "3", "山谷的花");
        playing("3");
        click(R.id.button_add);
        c.recreate(); // e.g. rotated while the box page is shown
        main = c.get();
        View page = ((ChooseBoxFragment) MainScreen.page(main)).getView();
        String name = "trecreate" + System.nanoTime() % 100000;
        page.findViewById(R.id.btn_add).performClick();
        ((EditText) page.findViewById(R.id.et_title)).setText(name);
        page.findViewById(R.id.btn_create).performClick();
        // showedToast accepts the text from any toast shown so far, not only the latest one.
        assertTrue(StubWait.until(() -> ShadowToast.showedToast(toast(R.string.add_success))));
        click(R.id.button_add); // the song is in the new box already
        addToListedBoxAgain(name);
    }

    /** On the box page just opened, taps the box named so: the song is in it already. */
    private void addToListedBoxAgain(String name) {
        ListView list = MainScreen.page(main).getView().findViewById(R.id.listview);
        // A one-element array, because the lambda can only capture effectively final variables. It
        // keeps -1 until a row with the name is found, and the last matching row wins.
        int[] row = {-1};
        assertTrue(StubWait.until(() -> {
            // The rows arrive asynchronously and are never laid out, so each poll repopulates the
            // children before searching them.
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textview_title)).getText().toString())) row[0] = i;
            }
            return row[0] >= 0;
        }));
        shadowOf(list).performItemClick(row[0]);
        // Adding the same song to a box that already has it must give the already-exists toast,
        // which proves the earlier add reached the box.
        assertTrue(StubWait.until(() -> toast(R.string.add_failed_exist).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void boxPageReplyThatIsNotJsonShowsFailure() {
        play(main, "4", "恩典之路");
        playing("4");
        click(R.id.button_add);
        View page = MainScreen.page(main).getView();
        page.findViewById(R.id.btn_add).performClick();
        ((EditText) page.findViewById(R.id.et_title)).setText("tportal");
        // Both the create click and the wait for its toast run inside behindLoginPage, so the
        // create request is answered while that block is in effect.
        StubWait.behindLoginPage(() -> {
            page.findViewById(R.id.btn_create).performClick();
            assertTrue(StubWait.until(() -> "未收到有效结果，请查看歌单列表确认是否已保存".equals(ShadowToast.getTextOfLatestToast())));
        });
    }

    @Test
    public void downloadButtonFetchesTheSongIntoTheDownloadList() {
        play(main, "3", "山谷的花");
        playing("3");
        click(R.id.button_download);
        // The start toast appears at once, while the download itself completes asynchronously.
        assertEquals(toast(R.string.song_download_start), ShadowToast.getTextOfLatestToast());
        click(R.id.tab_rl_mine);
        click(R.id.ll_mydownload);
        View page = ((FragmentDownload) MainScreen.page(main)).getView();
        ListView list = page.findViewById(R.id.lst_download_list);
        assertTrue(StubWait.until(() -> {
            shadowOf(list).populateItems();
            // Waits for the single row's frame_mode2 to become visible, which is the form this
            // test expects once the download is finished.
            return list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.frame_mode2).getVisibility() == View.VISIBLE;
        }));
        // The listed file name is the song id and the song name joined by an underscore, with .mp3
        // appended.
        assertEquals("3_山谷的花.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.item_mode2_text_title)).getText().toString());
        click(R.id.button_download); // the file is on disk now
        assertEquals("这首歌已经下载过了", ShadowToast.getTextOfLatestToast());
        // Once the session is cleared, the button refuses with a toast and opens the login page.
        LoginHelper.getInstance(main).clearSession();
        click(R.id.button_download);
        assertEquals("下载失败，请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(MainScreen.page(main) instanceof FragmentLogin);
    }

    @Test
    public void streamingOnMobileDataAsksFirstThenPlays() {
        Application app = RuntimeEnvironment.getApplication();
        // Reports an LTE mobile connection instead of the Wi-Fi one set in setUp, so playing must
        // ask first.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        android.telephony.TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        play(main, "1", "晨光");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("您正在使用移动数据流量播放，是否继续？", ((TextView) ask.findViewById(R.id.body)).getText().toString());
        // Nothing plays while the dialog is open; only the positive button starts playback.
        assertFalse(model.isPlaying());
        ask.findViewById(R.id.positive_button).performClick(); // 继续播放
        playing("1");
        // Accepting also turns on FragmentPageMine's flag, which is checked with isOpen3gEnabled.
        assertTrue(FragmentPageMine.isOpen3gEnabled());
    }

    @Test
    public void swipeOnThePlayerBarChangesSong() {
        play(main, "1", "晨光");
        play(main, "2", "你是我的力量");
        playing("2");
        View bar = main.findViewById(R.id.layout_collapsed);
        float far = 100 * main.getResources().getDisplayMetrics().density; // beyond the 72 dp threshold
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Here x
        // grows by `far` between down and up, a rightward swipe that must switch from song 2 back
        // to song 1.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10 + far, 20, 0));
        assertEquals("已切换至上一曲", ShadowToast.getTextOfLatestToast());
        playing("1");
        // The reverse, leftward swipe of the same length must move from song 1 forward to song 2.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10 + far, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 20, 0));
        assertEquals("已切换至下一曲", ShadowToast.getTextOfLatestToast());
        playing("2");
    }
}
