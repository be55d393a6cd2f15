package com.britenia.zanplayer.business.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test set-up for the account screens: a fresh session per test, signed in against the stand-in. */
public final class AccountTestSupport {
    private AccountTestSupport() {
    }

    /** Drops the LoginHelper and PreferencesController singletons kept from an earlier test's application. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{LoginHelper.class, PreferencesController.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    public static void signIn(String user, String pwd) throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        LoginHelper helper = LoginHelper.getInstance(app);
        assertEquals(10, helper.loginWithPassword(app, user, pwd, "", ""));
        assertTrue(StubWait.until(helper::hasBduss));
    }
}
