/*
 * Calls LoginHelper.loginWithPassword directly and records each listener event as eventId × 1000 +
 * code, checked against the stub server's replies. loginWithPassword returns 10 right away, and
 * the outcome arrives later through the listeners, so results are polled. The second test checks
 * that a listener which removes itself during the event does not stop the next listener from
 * hearing it.
 */
package com.britenia.zanplayer.business.login.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.login.AccountTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The password login POST, checked by the stand-in against its users (stubs/server/data/users.tsv). */
@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @Test
    public void loginPostsTheAccountAndKeepsTheSession() {
        Application app = RuntimeEnvironment.getApplication();
        LoginHelper helper = LoginHelper.getInstance(app);
        List<Integer> codes = new ArrayList<>();
        // Packs two ints into one: event 11 with code 306 becomes 11306, so a single comparison
        // checks both.
        helper.addLoginListener((eventId, code, event) -> codes.add(eventId * 1000 + code));

        // The immediate return is the same for right and wrong passwords. Only the later event
        // tells them apart.
        assertEquals(10, helper.loginWithPassword(app, "xiaoming", "wrong", "", ""));
        assertTrue(StubWait.until(() -> codes.size() == 1));
        assertEquals(11306, (int) codes.get(0)); // wrong password
        assertFalse(helper.hasBduss());

        assertEquals(10, helper.loginWithPassword(app, "xiaoming", "pass1234", "", ""));
        assertTrue(StubWait.until(() -> codes.size() == 2));
        // 11300 is the same event 11 with code 300, the success reply.
        assertEquals(11300, (int) codes.get(1));
        assertTrue(helper.hasBduss());
        assertEquals("xiaoming", helper.getUname());
        assertEquals("1", helper.getUid());
    }

    @Test
    public void aListenerLeavingOnTheReplyLetsTheNextOneHearIt() throws Exception {
        // reset drops any helper and session kept from another test, so only the two listeners
        // below are registered.
        AccountTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        LoginHelper helper = LoginHelper.getInstance(app);
        List<Integer> codes = new ArrayList<>();
        helper.addLoginListener(new ILoginListener() {
            @Override
            public void onEvent(int eventId, int code, Object event) {
                helper.removeLoginListener(this); // as a page closed by the reply does
            }
        });
        // Added after the self-removing listener, so its delivery is the one at risk when the
        // listener list changes during notification.
        helper.addLoginListener((eventId, code, event) -> codes.add(eventId * 1000 + code));

        assertEquals(10, helper.loginWithPassword(app, "lihua", "wrong", "", ""));
        assertTrue(StubWait.until(() -> codes.size() == 1));
        // The second listener received the event exactly once.
        assertEquals(11306, (int) codes.get(0));
    }
}
