/*
 * Drives ProfileActivity and ChangeEmailActivity under Robolectric against the stub server, which
 * is started once for the class. Each test signs in through AccountTestSupport, and the session is
 * reset after every test. Results that depend on a server reply are polled with StubWait.until.
 * Checks that need no reply, such as the empty-field toast, are asserted at once. The e-mail test
 * changes stored account data, then opens a fresh ProfileActivity to see the change.
 */
package com.britenia.zanplayer.member.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.evlario.android.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Profile screens of a signed-in user against the stand-in (stubs/server/data/users.tsv). */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @BeforeClass
    public static void startServer() {
        // Runs before any test in the class, so every sign-in and screen load below has a server
        // to reach.
        stubserver.StubServer.start();
    }

    @org.junit.After
    public void leaveNoSession() throws Exception {
        com.britenia.zanplayer.business.login.AccountTestSupport.reset(); // later tests start signed out
    }

    @Test
    public void profileShowsWhatBaseInfoSays() throws Exception {
        // Signing in before the activity is built lets the screen load with xiaoming's session.
        AccountTestSupport.signIn("xiaoming", "pass1234");
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Button phone = a.findViewById(R.id.btn_phone);
        Button email = a.findViewById(R.id.btn_email);
        // The phone label is filled in only after the account reply arrives, so it is polled. Once
        // it matches, the other labels are read directly.
        assertTrue(StubWait.until(() -> "手机已绑定 \u221A".equals(phone.getText().toString())));
        assertEquals("邮箱已绑定 \u221A", email.getText().toString());
        assertEquals("未授权微信登录", ((Button) a.findViewById(R.id.btn_wechat)).getText().toString());
        // For this account the username button is hidden; ProfileChangesTest expects it VISIBLE
        // for wx_4f2a9c.
        assertEquals(View.GONE, a.findViewById(R.id.btn_username).getVisibility());
    }

    @Test
    public void changeEmailChecksInputThenSaves() throws Exception {
        AccountTestSupport.signIn("lihua", "pass5678"); // lihua starts without an e-mail
        ChangeEmailActivity a = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        a.findViewById(R.id.btn_confirm).performClick();
        // The empty-field check is asserted without waiting, so it must happen on the screen
        // before any request is sent.
        assertEquals(a.getString(R.string.email_not_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_email)).setText("lihua@mail.example");
        ((EditText) a.findViewById(R.id.et_password)).setText("wrong");
        a.findViewById(R.id.btn_confirm).performClick();
        // With an address but a wrong password, the rejection comes from the server reply, hence
        // the wait.
        assertTrue(StubWait.until(() -> a.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast())));

        ((EditText) a.findViewById(R.id.et_password)).setText("pass5678");
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(StubWait.until(() -> a.getString(R.string.change_success).equals(ShadowToast.getTextOfLatestToast())));
        // On success the screen finishes itself.
        assertTrue(a.isFinishing());

        // A new ProfileActivity reloads the account, so its e-mail label shows whether the save
        // reached the server.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Button email = p.findViewById(R.id.btn_email);
        assertTrue(StubWait.until(() -> "邮箱已绑定 \u221A".equals(email.getText().toString())));
    }
}
