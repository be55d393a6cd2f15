/*
 * Clicks through MainActivity's own shell: the three-tab ViewPager with its label sizes, the start
 * drawer and its rows, the signed-in and signed-out header, and the Mine tab's downloads and
 * mobile-data entries. It also covers back handling and keeping a page across recreation. Each
 * test starts its own screen with MainScreen.start. Drawer tests step the main looper and
 * DrawerLayout.computeScroll by hand through settle. Tests that change the session put it back
 * with AccountTestSupport.reset.
 */
package com.britenia.zanplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.about.AboutActivity;
import com.britenia.zanplayer.business.download.FragmentDownload;
import com.britenia.zanplayer.business.help.HelpFragment;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.business.login.FragmentLogin;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.member.profile.ProfileActivity;
import com.evlario.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs and its drawer, clicked as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    private static float sp(TextView t) {
        // Turns the text size from pixels back into sp by dividing by scaledDensity; for example,
        // 63 px at a density of 3.0 gives 21 sp.
        return t.getTextSize() / t.getResources().getDisplayMetrics().scaledDensity;
    }

    /** Robolectric draws nothing, so the drawer's slide is run here as drawing would run it. */
    private static void settle(DrawerLayout drawer) {
        // Fifty steps of 20 ms give the slide one second of looper time, each step followed by
        // computeScroll so the drawer's drag helper moves on.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void tabsSwitchPagesAndMarkTheLabel() throws Exception {
        MainActivity main = MainScreen.start();
        ViewPager pager = main.findViewById(R.id.vp_main);
        // The screen opens on the middle tab, index 1, whose label is 21 sp while the others are
        // 19 sp; selecting another tab moves the larger size to its label.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(21f, sp(main.findViewById(R.id.tv_recommend)), 0.1f);
        assertEquals(19f, sp(main.findViewById(R.id.tv_library)), 0.1f);

        main.findViewById(R.id.tab_rl_library).performClick();
        StubWait.until(() -> true);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(21f, sp(main.findViewById(R.id.tv_library)), 0.1f);
        assertEquals(19f, sp(main.findViewById(R.id.tv_recommend)), 0.1f);

        main.findViewById(R.id.tab_rl_mine).performClick();
        // The Mine tab is the pager's last page, index 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void drawerOpensAndItsRowsLeadOn() throws Exception {
        MainActivity main = MainScreen.start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.ibtn_toggle).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // While open, the drawer is unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

        main.findViewById(R.id.rl_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.rl_timer_stop).performClick();
        assertEquals(TimerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_share).performClick();
        assertEquals(ShareAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.rl_feedback).performClick();
        // The feedback row opens HelpFragment as a page inside the main screen, not as an
        // activity; that page's button then starts FeedbackActivity.
        assertTrue(MainScreen.page(main) instanceof HelpFragment);
        MainScreen.page(main).getView().findViewById(R.id.btn_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // After the feedback row is used, the drawer ends closed and locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void signedOutHeaderOpensTheLoginPage() throws Exception {
        AccountTestSupport.reset();
        MainActivity main = MainScreen.start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_name).getVisibility());
        main.findViewById(R.id.rl_setup).performClick();
        assertTrue(MainScreen.page(main) instanceof FragmentLogin);
        // Signed out, the header row opens the login page as a fragment, so no activity start is
        // recorded.
        assertFalse(shadowOf(main).getNextStartedActivity() != null);
    }

    @Test
    public void signedInHeaderNamesTheUserAndOpensTheProfile() throws Exception {
        // Signs in before the screen exists, so the header is built signed in from the start; the
        // finally block signs out even if an assertion fails.
        AccountTestSupport.signIn("xiaoming", "pass1234");
        try {
            MainActivity main = MainScreen.start();
            assertEquals("xiaoming", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
            assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.btn_login).getVisibility());
            main.findViewById(R.id.rl_setup).performClick();
            ShadowActivity.IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
            // The profile is started for a result with request code 1000.
            assertEquals(1000, profile.requestCode);

            main.findViewById(R.id.btn_logout).performClick();
            assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
            // After logout, the name view tv_name returns and tv_user_name is hidden, the reverse
            // of the signed-in header.
            assertTrue(StubWait.until(() -> main.findViewById(R.id.tv_name).getVisibility() == View.VISIBLE));
            assertEquals(View.GONE, main.findViewById(R.id.tv_user_name).getVisibility());
        } finally {
            AccountTestSupport.reset();
        }
    }

    @Test
    public void downloadsEntryOpensTheDownloadsPage() throws Exception {
        MainActivity main = MainScreen.start();
        main.findViewById(R.id.tab_rl_mine).performClick();
        main.findViewById(R.id.ll_mydownload).performClick();
        assertTrue(MainScreen.page(main) instanceof FragmentDownload);
        assertEquals(View.VISIBLE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
    }

    @Test
    public void mobileDataSwitchIsTheSettingDownloadsRead() throws Exception {
        MainActivity main = MainScreen.start();
        // The setting is a static flag on FragmentPageMine that outlives screens, so the test
        // reads its value first and expects the opposite value and the matching toast, which works
        // from either start.
        boolean before = FragmentPageMine.isOpen3gEnabled();
        main.findViewById(R.id.sbtn_wifi_only).performClick();
        assertEquals(!before, FragmentPageMine.isOpen3gEnabled());
        assertEquals(before ? "使用手机流量听歌已关闭" : "使用手机流量听歌已打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesThePageThenAsksTwice() throws Exception {
        MainActivity main = MainScreen.start();
        // Opening a page makes the first back hide the page container. The second back only shows
        // the exit toast and leaves the activity running.
        main.onTitleUpdated(3, ""); // the singer button of the recommend tab
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
        main.onBackPressed();
        assertEquals(main.getString(R.string.toast_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aPageStaysShownWhenTheScreenIsRecreated() throws Exception {
        MainScreen.start();
        // Builds its own controller so it can be recreated; recreate goes through destruction and
        // creation with saved state, as on rotation.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.rl_feedback).performClick();
        MainActivity main = screen.recreate().get(); // a rotation
        // The restored screen still shows HelpFragment with its container visible, and back hides
        // it as before.
        assertTrue(MainScreen.page(main) instanceof HelpFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
    }
}
