package com.britenia.zanplayer;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.main.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Starts the main screen as the app does, with the stand-in server up, and finds the page it shows. */
public final class MainScreen {
    private MainScreen() {
    }

    public static MainActivity start() throws Exception {
        StubServer.start();
        // A device creates Picasso's ContentProvider at start; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Drops the player and download singletons an earlier test's application left behind (bound to its services),
     * and the started-main-screen context MainActivity.onStop would clear.
     */
    public static void dropPlayer() throws Exception {
        for (Class<?> c : new Class<?>[]{PlayerModel.class, DownloadModel.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ZanplayerApplication.setAppContext(null);
    }

    /** The page in the page container (MainActivity.TAG_FRAGMENT_PAGE), or null. */
    public static Fragment page(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_FRAGMENT_PAGE);
    }

    public static <T extends View> T view(MainActivity main, int id) {
        return main.findViewById(id);
    }
}
