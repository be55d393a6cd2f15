/*
 * Checks that the Application's start-up fetch of online parameters rewrites the hosts and
 * addresses in Urls. The fields are set to known old values and onCreate runs against the server
 * started in startServer. The test waits until apiHost changes, then compares each field with the
 * expected host it should now point to.
 */
package com.britenia.zanplayer.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.api.Urls;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The online parameters the Application fetches at start re-point the hosts in Urls (crosswise, as applyHost maps them). */
@RunWith(RobolectricTestRunner.class)
public class ZanplayerApplicationTest {

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @Test
    public void onlineParametersRepointUrls() {
        // Known old values make any change by the fetch visible.
        Urls.apiHost = Urls.mainHost = "old.example";
        Urls.baseUrl = Urls.privacyUrl = Urls.shareLogoUrl = "https://old.example/";

        ZanplayerApplication app = (ZanplayerApplication) RuntimeEnvironment.getApplication();
        // Running onCreate here, after the reset, starts the fetch with the old values in place.
        app.onCreate();

        // apiHost changing is taken as the sign that the fetched parameters were applied. The
        // other fields are then read without waiting.
        assertTrue(StubWait.until(() -> "backend.example".equals(Urls.apiHost)));
        assertEquals("https://backend.example", Urls.baseUrl);
        assertEquals("portal.example", Urls.mainHost);
        assertEquals("https://portal.example/site/privacy.html", Urls.privacyUrl);
        assertEquals("https://assets.example/logos/app-share.png", Urls.shareLogoUrl);
    }
}
