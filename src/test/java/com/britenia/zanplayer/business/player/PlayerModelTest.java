package com.britenia.zanplayer.business.player;

import com.britenia.zanplayer.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.member.player.event.Event;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playing from the queue: song info from the stand-in gives the URL the media player starts; the next/previous rule per play order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the cover bitmap is parcelled into the media session
public class PlayerModelTest {
    private PlayerModel model;
    private final List<String> handedToPlayer = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        MainScreen.dropPlayer();
        Application app = RuntimeEnvironment.getApplication();
        // Picasso 2.71828 takes its context from its PicassoProvider (declared in its AAR's manifest).
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Every source the player opens plays 8 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.setupService(PlayerService.class).onBind(new Intent()));
        model = PlayerModel.getInstance(app);
        model.clearQueue();
        model.createTaskFull("1", "晨光", "1", null, null, null);
        model.createTaskFull("2", "你是我的力量", "1", null, null, null);
        model.createTaskFull("3", "山谷的花", "1", null, null, null);
        model.addListener((task, event, extra1, extra2) -> {
            if (event.getId() == Event.PlayerEvent.TASK_PLAY_REQUESTED) handedToPlayer.add(task.mSongId);
        });
    }

    @Test
    public void songFromTheQueuePlaysItsStandInUrl() {
        assertTrue(model.playById("2"));
        assertTrue(StubWait.until(() -> model.isPlaying()));
        PlayerTask playing = model.getPlayingTask();
        assertEquals("2", playing.mSongId);
        assertEquals("https://assets.example/audio/2.wav", playing.mPlayUrl);
        assertEquals(8000, model.getDuration());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        model.setPlayOrder(PlayerModel.MODE_SEQUENTIAL);
        model.playAt(2);
        model.playNext();
        model.playPrevious();
        model.setPlayOrder(PlayerModel.MODE_SINGLE_LOOP);
        model.playNext();
        model.playPrevious();
        // Sequential wraps around both ways; single loop replays the same song.
        assertEquals(List.of("3", "1", "3", "3", "3"), handedToPlayer.subList(handedToPlayer.size() - 5, handedToPlayer.size()));
        assertTrue(StubWait.until(() -> model.isPlaying()));
        assertEquals("3", model.getPlayingTask().mSongId);
    }

    @Test
    public void listLoopMovesOnWhenASongEnds() {
        model.setPlayOrder(PlayerModel.MODE_LIST_LOOP);
        model.playAt(2);
        assertTrue(StubWait.until(() -> model.isPlaying()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // the 8 s song ends
        assertTrue(StubWait.until(() -> "1".equals(model.getPlayingTask().mSongId))); // the last song wraps to the first
        model.playPrevious();
        assertEquals("3", handedToPlayer.get(handedToPlayer.size() - 1));
    }
}
