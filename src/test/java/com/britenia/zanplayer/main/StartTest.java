/*
 * Follows app start. GuideActivity, the launcher, shows the guide on a first run and records the
 * guide version. On later runs it forwards to FlickerActivity, which starts MainActivity once two
 * seconds of looper time have passed. The file also covers IndicatorUtils' once-per-version
 * overlay and zanplayer VIEW links carried through guide and splash to a page or to a queued
 * download. NATIVE graphics mode lets picture render real pixels and save PNGs under
 * target/screens.
 */
package com.britenia.zanplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.application.IndicatorUtils;
import com.evlario.android.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start: the launcher (GuideActivity) shows the guide once, then the splash leads to the main
 * screen. Run alone (mvn test -Dtest=StartTest) it is the start command: it leaves pictures of the
 * screens in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstStartShowsTheGuideThenTheMainScreen() throws Exception {
        MainScreen.start();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pages = guide.findViewById(R.id.guidePages);
        // The guide has three pages; the finish button is pressed after moving to the last one.
        assertEquals(3, pages.getAdapter().getCount());
        picture(guide, "guide");

        pages.setCurrentItem(2);
        guide.findViewById(R.id.buttonFinishGuide).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        // Finishing the guide starts MainActivity, clears is_first_launch and stores
        // GUIDE_VERSION, so the next start skips the guide.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AppUtils.getBooleanPref("is_first_launch", true));
        assertEquals(GuideActivity.GUIDE_VERSION, AppUtils.getIntPref(GuideActivity.GUIDE_VERSION_KEY, 0));

        // The main screen is built from the intent the guide started, so any extras it carries
        // reach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        picture(main, "main");
    }

    @Test
    public void laterStartGoesThroughTheSplash() throws Exception {
        // Sets both preferences as a finished first run leaves them; the guide then starts
        // FlickerActivity and finishes itself.
        AppUtils.putBooleanPref("is_first_launch", false);
        AppUtils.putIntPref(GuideActivity.GUIDE_VERSION_KEY, GuideActivity.GUIDE_VERSION);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        Intent splash = shadowOf(guide).getNextStartedActivity();
        assertEquals(FlickerActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        FlickerActivity flicker = Robolectric.buildActivity(FlickerActivity.class, splash).setup().get();
        // Two seconds of looper time let the splash's delayed start of MainActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(),
                shadowOf(flicker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideOverlayShowsAgainAfterAnUpgrade() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The first call with version 111 uses a throwaway view; the second call with the same
        // version must not attach the new overlay.
        IndicatorUtils.showIndicator(111, screen, new View(screen));
        View overlay = new View(screen);
        IndicatorUtils.showIndicator(111, screen, overlay);
        assertNull(overlay.getParent()); // once per version

        Activity upgraded = Robolectric.buildActivity(Activity.class).setup().get();
        // A higher version number attaches the same overlay, even on another activity.
        IndicatorUtils.showIndicator(112, upgraded, overlay);
        assertNotNull(overlay.getParent());
    }

    @Test
    public void linkAtTheLauncherOpensItsPageOrQueuesItsDownload() throws Exception {
        MainScreen.dropPlayer();
        StubServer.start();
        // Registers Picasso's content provider by hand, so Picasso has its context when the album
        // page loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        AppUtils.putBooleanPref("is_first_launch", false);
        AppUtils.putIntPref(GuideActivity.GUIDE_VERSION_KEY, GuideActivity.GUIDE_VERSION);
        // An openHome link with type, id and an encoded name reaches FragmentHomeAlbum; the song
        // count appears only after the album loads, hence the wait.
        View album = ((FragmentHomeAlbum) startWith("zanplayer://openHome?type=1&id=2&name=%E6%81%A9%E5%85%B8%E4%B9%8B%E8%B7%AF")).getView();
        assertTrue(StubWait.until(() -> "(4首)".equals(((TextView) album.findViewById(R.id.tv_songs)).getText().toString())));
        assertEquals("恩典之路", ((TextView) album.findViewById(R.id.textview_title)).getText().toString());

        startWith("zanplayer://download?playid=3&name=song3");
        // A download link adds a download task for play id 3 and does not put that song into the
        // player's queue.
        assertTrue(DownloadModel.getInstance(RuntimeEnvironment.getApplication()).isTaskPresent("3"));
        for (PlayerTask t : PlayerModel.getInstance(RuntimeEnvironment.getApplication()).getQueue()) assertNotEquals("3", t.mSongId);
    }

    /** Starts the launcher with a VIEW link, through the splash to the main screen; the page it shows. */
    private static Fragment startWith(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Asserts that the package manager resolves the link to GuideActivity, so the manifest's
        // intent filter is checked too.
        assertEquals(GuideActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, view).setup().get();
        // Each activity is built from the intent the one before it started, carrying the link from
        // guide to splash to main screen.
        FlickerActivity flicker = Robolectric.buildActivity(FlickerActivity.class, shadowOf(guide).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return MainScreen.page(Robolectric.buildActivity(MainActivity.class, shadowOf(flicker).getNextStartedActivity())
                .setup().get());
    }

    private static void picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 1080 by 1920 pixels, so the picture has
        // a fixed size whatever the device configuration.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs creates target/screens when it is missing; a picture with the same name replaces
        // the one from an earlier run.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
