/*
 * Hosts FragmentLogin, or FragmentLoginSMS, in a small FragmentActivity that implements the page
 * callback and counts goBack calls, and drives the form by setting field text and clicking. The
 * first test walks through an empty name, a wrong password and the right one. It checks the
 * toasts, the session LoginHelper holds and the user name PreferencesController stores. The other
 * two start the code-resend countdown, remove the page, and advance the main looper two seconds,
 * so a countdown tick runs after the page is gone. Account singletons are reset both before and
 * after every test.
 */
package com.britenia.zanplayer.business.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;
import com.evlario.android.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Password login through the login page, checked by the stand-in (stubs/server/data/users.tsv). */
@RunWith(RobolectricTestRunner.class)
public class FragmentLoginTest {

    /** Stands in for MainActivity as the page host; records goBack. */
    public static class Host extends FragmentActivity implements IFragmentPageCallback {
        /**
         * Counts goBack calls. A successful login calls it once, and the first test waits on that.
         */
        int backs;
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            // The theme is set before the fragment is added, so the login layout inflates under
            // the app's theme.
            setTheme(R.style.AppTheme);
            // commitNow adds the page synchronously, so its views exist when setup() returns. The
            // "login" tag is how tests find the page again to remove it.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentLogin(), "login").commitNow();
        }
        @Override public void goBack() { backs++; }
        /**
         * The remaining callbacks do nothing, because the login page's tests only look at goBack.
         */
        @Override public void onPlayStarted() {}
        @Override public void onPlayStopped() {}
        @Override public void onDataChanged() {}
        @Override public void onPageShown() {}
        @Override public void onPageHidden() {}
        @Override public void onSearchOpened() {}
        @Override public void onSearchClosed() {}
        @Override public void onError(String errorMsg) {}
        @Override public void onEmptyData() {}
        @Override public void onDataItemClick(int index, ShowDataNode item) {}
        @Override public void onItemUpdated(int index, String title) {}
        @Override public void onTitleUpdated(int index, String title) {}
        @Override public void onPageSelected(int position) {}
        @Override public void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {}
        @Override public void onRefresh() {}
    }

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @org.junit.After
    public void leaveNoSession() throws Exception {
        com.britenia.zanplayer.business.login.AccountTestSupport.reset(); // later tests start signed out
    }

    @Before
    public void freshSession() throws Exception {
        // The reset happens before LoginHelper.getInstance is called, so the helper is built for
        // this test's application.
        AccountTestSupport.reset();
    }

    /**
     * Fills both fields and then clicks, and the click handler reads the fields at that moment.
     */
    private void login(Host host, String user, String pwd) {
        ((EditText) host.findViewById(R.id.myting_login_usrname)).setText(user);
        ((EditText) host.findViewById(R.id.myting_login_pwd)).setText(pwd);
        host.findViewById(R.id.myting_login_btn_login).performClick();
    }

    @Test
    public void wrongPasswordShowsTheMappedErrorThenTheRightOneLogsIn() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LoginHelper helper = LoginHelper.getInstance(RuntimeEnvironment.getApplication());

        // With the name field empty, the toast appears at once, so it is asserted without a wait.
        host.findViewById(R.id.myting_login_btn_login).performClick();
        assertEquals("账户名称不能为空", ShadowToast.getTextOfLatestToast());

        login(host, "xiaoming", "wrong");
        // The wrong-password toast depends on the server's reply, so it is polled. After it, no
        // session is held.
        assertTrue(StubWait.until(() -> "登录密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(helper.hasBduss());

        login(host, "xiaoming", "pass1234");
        // The host's single goBack marks the reply as handled. The toast, session, user name and
        // stored name are then read once.
        assertTrue(StubWait.until(() -> host.backs == 1));
        assertEquals("恭喜你，登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(helper.hasBduss());
        assertEquals("xiaoming", helper.getUname());
        assertEquals("xiaoming", PreferencesController.getInstance(host).getUserName());
    }

    @Test
    public void leavingDuringTheResendCountdownStopsIt() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ((EditText) host.findViewById(R.id.et_phone)).setText("13800000001");
        host.findViewById(R.id.btn_send_verify_code).performClick();
        assertTrue(StubWait.until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        // The page is removed while its countdown is still running.
        host.getSupportFragmentManager().beginTransaction()
                .remove(host.getSupportFragmentManager().findFragmentByTag("login")).commitNow();
        // No assertion follows: the test passes if the tick after removal throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the next tick of the countdown
    }

    @Test
    public void leavingTheSmsLoginDuringTheResendCountdownStopsIt() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // replace swaps the login page for the SMS login page under the tag "sms", and its own
        // phone field and send button are used below.
        host.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new FragmentLoginSMS(), "sms").commitNow();
        ((EditText) host.findViewById(R.id.et_phone)).setText("13800000001");
        host.findViewById(R.id.btn_send_verify_code).performClick();
        assertTrue(StubWait.until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        host.getSupportFragmentManager().beginTransaction()
                .remove(host.getSupportFragmentManager().findFragmentByTag("sms")).commitNow();
        // As in the test above, passing means the tick after removal threw nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the next tick of the countdown
    }
}
