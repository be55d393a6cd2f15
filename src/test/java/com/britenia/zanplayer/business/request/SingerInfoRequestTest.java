/*
 * Requests singer 1 from the stub server and checks the header fields carried by the second node
 * the callback receives.
 */
package com.britenia.zanplayer.business.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.column.ShowDataNode;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The singer page's header, read from the stand-in's singer record. */
@RunWith(RobolectricTestRunner.class)
public class SingerInfoRequestTest {

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @Test
    public void singerInfoFillsTheNode() {
        List<ShowDataNode> results = new ArrayList<>();
        SingerInfoRequest request = new SingerInfoRequest(RuntimeEnvironment.getApplication());
        request.setCallback(results::add);
        request.requestSingerInfo("1");

        // Two answers are awaited and only the second is checked.
        assertTrue(StubWait.until(() -> results.size() == 2));
        ShowDataNode singer = results.get(1);
        assertEquals("1", singer.singerId);
        assertEquals("林晨光", singer.singerName);
        // The follower count is compared as a String, while the album and song totals are ints.
        assertEquals("1280", singer.followerCount);
        assertEquals(2, singer.albumsTotal);
        assertEquals(4, singer.songsTotal);
        // Only the https prefix of the image address is checked.
        assertTrue(singer.singerImageUrl.startsWith("https://"));
    }
}
