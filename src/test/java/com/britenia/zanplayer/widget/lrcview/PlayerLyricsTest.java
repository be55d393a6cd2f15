/*
 * Starts a song through PlayerModel bound to PlayerService under Robolectric, with playback faked
 * by ShadowMediaPlayer and song data served by StubServer, then adds PlayerLrcFragment to an
 * activity and checks which lyric row its ZanLrcView picks for the positions fed in. The steps run
 * in a fixed order: the song must be playing with its LRC link set before the fragment gets the
 * model, and StubWait polls because the song info and lyrics arrive asynchronously.
 */
package com.britenia.zanplayer.widget.lrcview;

import com.britenia.zanplayer.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerService;
import com.britenia.zanplayer.member.player.PlayerLrcFragment;
import com.evlario.android.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The lyric page loads the LRC of the song playing (its link comes with the song info) and follows the playhead. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerLyricsTest {

    @BeforeClass
    public static void startServer() {
        // @BeforeClass runs once, so the server is up before the first test in the class starts.
        stubserver.StubServer.start();
    }

    @Test
    public void lyricsOfThePlayingSongLoadAndFollowThePlayhead() throws Exception {
        MainScreen.dropPlayer();
        Application app = RuntimeEnvironment.getApplication();
        // Picasso takes its context from PicassoProvider, which Robolectric does not create by
        // itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Every source reports a 20000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // Robolectric does not create bound services by itself, so a bind to PlayerService is
        // answered with the binder of a service set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                Robolectric.setupService(PlayerService.class).onBind(new Intent()));
        PlayerModel model = PlayerModel.getInstance(app);
        // Clearing the queue leaves song "1" as the only task, so playById has a single candidate.
        model.clearQueue();
        model.createTaskFull("1", "晨光", "1", null, null, null);
        model.playById("1");
        assertTrue(StubWait.until(() -> model.isPlaying() && model.getPlayingTask().mLrcLink != null));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PlayerLrcFragment fragment = new PlayerLrcFragment();
        // commitNow creates the fragment's view at once, so getView below is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setPlayerModel(model);
        ZanLrcView lrcView = fragment.getView().findViewById(R.id.zanlrcview_lyric);
        // The stand-in times the lines at 1 s, 5 s, 9 s and 13 s.
        assertTrue(StubWait.until(() -> {
            // The position is pushed again on each poll because the lyrics may not have loaded
            // yet; 9500 ms lies past the 9 s line, row 2.
            fragment.updatePosition(9500);
            return lrcView.currentRow == 2;
        }));
        // 500 ms comes before the first line at 1 s, so no row is current.
        fragment.updatePosition(500);
        assertEquals(-1, lrcView.currentRow);
    }
}
