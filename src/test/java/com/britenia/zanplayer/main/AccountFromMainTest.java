/*
 * Drives sign-in and sign-out through MainActivity under Robolectric, reaching the login page from
 * the drawer header, the Mine tab and the register web page. It checks that the drawer's name and
 * the Mine tab's name follow the session. AccountTestSupport.reset() runs both before and after
 * every test, so each test starts signed out and leaves no session behind. Views are found through
 * three helpers: mine for the Mine tab fragment, page for the page MainScreen.page reports, and
 * drawerName for the header. Changes that finish asynchronously are awaited with StubWait.until,
 * and SMS codes are read back from StubServer.
 */
package com.britenia.zanplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.JsBridgeActivity;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.business.login.FragmentLogin;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.member.profile.ProfileActivity;
import com.evlario.android.R;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Signing in and out as the main screen reaches it: drawer header, Mine tab, login page. */
@RunWith(RobolectricTestRunner.class)
public class AccountFromMainTest {
    /**
     * Replaced by start() before each test, so every test works on a freshly started main screen.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // Reset before the screen is built, so MainScreen.start finds no session and the header
        // starts signed out.
        AccountTestSupport.reset();
        main = MainScreen.start();
    }

    @After
    public void leaveNoSession() throws Exception {
        // Reset again afterwards because several tests end signed in.
        AccountTestSupport.reset();
    }

    /**
     * Walks the fragments attached to the support fragment manager and looks the id up in the view
     * of the first FragmentPageMine it meets. If no Mine tab is attached, the test fails with an
     * AssertionError rather than getting a null.
     */
    static View mine(MainActivity main, int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentPageMine) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no Mine tab");
    }

    private View page(int id) {
        // Looks in whatever fragment MainScreen.page reports for the screen, so the result depends
        // on which page is open at the time of the call.
        return MainScreen.page(main).getView().findViewById(id);
    }

    private String drawerName() {
        // Reads the drawer header's user name; tests compare it with the account name to learn
        // that a login has landed.
        return ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString();
    }

    @Test
    public void loginFromTheDrawerSwitchesDrawerAndMineThenProfileThenLogout() {
        TextView mineName = (TextView) mine(main, R.id.textview_accountname);
        // While signed out, the Mine tab shows the fixed login/register label instead of a name.
        assertEquals("登录/注册", mineName.getText().toString());
        mine(main, R.id.ll_login).performClick();
        assertTrue(MainScreen.page(main) instanceof FragmentLogin);
        page(R.id.ll_wechat).performClick(); // unavailable here; the page is left while it waits
        // Back leaves the login page, and the drawer's login button then reopens it, so both entry
        // points are shown to reach FragmentLogin.
        main.onBackPressed();
        main.findViewById(R.id.btn_login).performClick();
        assertTrue(MainScreen.page(main) instanceof FragmentLogin);

        ((EditText) page(R.id.myting_login_usrname)).setText("xiaoming");
        ((EditText) page(R.id.myting_login_pwd)).setText("pass1234");
        page(R.id.myting_login_btn_login).performClick();
        // Login completes asynchronously, so the test waits for the drawer name before checking
        // that the login and logout buttons have swapped.
        assertTrue(StubWait.until(() -> "xiaoming".equals(drawerName())));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals("xiaoming", mineName.getText().toString());
        // The login page leaves on its own after success, also not at once, hence a second wait.
        assertTrue(StubWait.until(() -> !(MainScreen.page(main) instanceof FragmentLogin)));

        main.findViewById(R.id.rl_setup).performClick();
        // When signed in, the header row starts ProfileActivity instead of opening the login page.
        // getNextStartedActivity consumes each intent, so the next assertion sees only the Mine
        // tab's click.
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        mine(main, R.id.ll_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.btn_logout).performClick();
        // The logout toast is checked at once, while the button swap and the Mine label reset are
        // awaited.
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(StubWait.until(() -> main.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
        assertEquals("登录/注册", mineName.getText().toString());
    }

    @Test
    public void aClosedMainScreenNoLongerHearsTheLogin() {
        // A second main screen is built and fully destroyed before logging in. Its logout button
        // staying GONE while the live screen updates shows that a destroyed screen stops reacting
        // to logins.
        org.robolectric.android.controller.ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        View closedLogout = closed.get().findViewById(R.id.btn_logout);
        closed.pause().stop().destroy();
        LoginHelper helper = LoginHelper.getInstance(main);
        // Logs in through LoginHelper directly instead of the UI; the test expects the return
        // value 10 for these credentials with both trailing arguments empty.
        assertEquals(10, helper.loginWithPassword(main, "xiaoming", "pass1234", "", ""));
        assertTrue(StubWait.until(() -> "xiaoming".equals(drawerName())));
        assertEquals(View.GONE, closedLogout.getVisibility());
    }

    @Test
    public void smsLoginOnTheLoginPage() {
        // While signed out, the header's tv_name opens the login page; the ll_sms switch then
        // swaps the username form for the phone form.
        main.findViewById(R.id.tv_name).performClick();
        page(R.id.ll_sms).performClick();
        assertEquals(View.VISIBLE, page(R.id.ll_loginbyphone).getVisibility());
        assertEquals(View.GONE, page(R.id.ll_loginbyusername).getVisibility());

        ((EditText) page(R.id.et_phone)).setText("13800000002");
        page(R.id.btn_send_verify_code).performClick();
        assertTrue(StubWait.until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        // Reads back the code StubServer issued for this number, so the test types exactly what
        // the server will accept; null means no code was sent.
        String code = stubserver.StubServer.smsCode("13800000002");
        assertNotNull("the SMS code the stand-in issued", code);
        ((EditText) page(R.id.et_verifycode)).setText(code);
        page(R.id.myting_login_btn_login1).performClick();
        // The phone number belongs to a different account than the password login, so the drawer
        // name proves which login path ran.
        assertTrue(StubWait.until(() -> "lihua".equals(drawerName())));
        assertEquals("恭喜你，登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsCodeForAnUnknownPhoneIsRefused() {
        main.findViewById(R.id.tv_name).performClick();
        page(R.id.ll_sms).performClick();
        ((EditText) page(R.id.et_phone)).setText("13811112222");
        page(R.id.btn_send_verify_code).performClick();
        // The refusal arrives as a toast holding the phone_not_exist string resource, compared
        // through getString so the test follows the resource text.
        assertTrue(StubWait.until(() -> main.getString(R.string.phone_not_exist).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void signedOutMinePagesAskToLogIn() {
        // Signed out, the playlist and history entries still open pages, but those pages show only
        // an empty-panel prompt to log in.
        mine(main, R.id.textview_more).performClick();
        assertEquals("登录后可创建歌单", ((TextView) page(R.id.textview_emptypanel_text1)).getText().toString());
        main.onBackPressed();
        // Idling the main looper lets the back navigation finish before the next entry is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        mine(main, R.id.ll_myhistory).performClick();
        assertEquals("登录后可查看播放记录", ((TextView) page(R.id.textview_emptypanel_text1)).getText().toString());
    }

    @Test
    public void registerPageResultSignsIn() throws Exception {
        main.findViewById(R.id.btn_login).performClick();
        page(R.id.ll_register).performClick();
        // The register entry starts JsBridgeActivity for a result, carrying registerUrl in
        // EXTRA_URL; the same intent is reused to build the activity and later to return the
        // result.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Urls.registerUrl, open.getStringExtra(JsBridgeActivity.EXTRA_URL));
        JsBridgeActivity reg = Robolectric.buildActivity(JsBridgeActivity.class, open).setup().get();

        // What the page's form does: POST, then the reply page hands its LoginResponse to the bridge.
        String name = "ta" + (System.nanoTime() % 1000000000L);
        // The nanoTime suffix makes a name that is unlikely to match an account registered by an
        // earlier run, for example "ta123456789".
        HttpURLConnection c = (HttpURLConnection) new URL(Urls.registerUrl).openConnection();
        // setDoOutput(true) turns the HttpURLConnection request from GET into POST, with the
        // URL-encoded fields as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + name + "&password=secret12").getBytes(StandardCharsets.UTF_8));
        }
        String html;
        try (InputStream in = c.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Pulls out the JSON object literal assigned to r in the reply page's script, matching
        // lazily up to the first "});function". The assertion message is the whole page, so a
        // failing match prints what came back.
        Matcher m = Pattern.compile("var r=(\\{.*?\\});function").matcher(html);
        assertTrue(html, m.find());
        BridgeWebView web = findBridge(reg.getWindow().getDecorView());
        // Hands that JSON to the bridge's onLoginSuccess with callback id cb0, just as the reply
        // page's script would; the activity is expected to finish with result code 200.
        web.call("onLoginSuccess", m.group(1), "cb0");
        StubWait.until(reg::isFinishing);
        assertEquals(200, shadowOf(reg).getResultCode());

        // Delivers the register page's result to the main screen with the original request intent,
        // as Android would on return. The header should then show the new name, and LoginHelper
        // should report hasBduss.
        shadowOf(main).receiveResult(open, 200, shadowOf(reg).getResultIntent());
        assertTrue(StubWait.until(() -> name.equals(drawerName())));
        assertTrue(LoginHelper.getInstance(main).hasBduss());
    }

    /**
     * Depth-first search of the view tree in child order, returning the first BridgeWebView found,
     * or null if there is none.
     */
    private static BridgeWebView findBridge(View v) {
        if (v instanceof BridgeWebView) {
            return (BridgeWebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                BridgeWebView w = findBridge(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    @Test
    public void forgotAndAgreementOpenWebPages() {
        main.findViewById(R.id.btn_login).performClick();
        // ids and want are parallel arrays: index i pairs a link on the login page with the URL
        // and title its H5WebActivity must receive. getNextStartedActivity consumes each intent,
        // so every pass checks its own click.
        int[] ids = {R.id.myting_login_tv_forgot, R.id.myting_login_tv_user_protocol, R.id.myting_login_tv_privacy_policy};
        String[][] want = {{Urls.forgotUrl, "忘记密码"}, {Urls.serviceUrl, "服务协议"}, {Urls.privacyUrl, "隐私政策"}};
        for (int i = 0; i < ids.length; i++) {
            page(ids[i]).performClick();
            Intent web = shadowOf(main).getNextStartedActivity();
            assertNotNull(web);
            assertEquals(H5WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(want[i][0], web.getStringExtra(H5WebActivity.EXTRA_URL));
            assertEquals(want[i][1], web.getStringExtra(H5WebActivity.EXTRA_TITLE));
        }
    }
}
