/*
 * Requests the radio categories from the stub server and checks the rows held in childNodes of the
 * second node the callback receives.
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

/** The radio page's category list, fetched from the stand-in and flattened into header and channel rows. */
@RunWith(RobolectricTestRunner.class)
public class RadioListRequestTest {

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @Test
    public void categoriesArriveAsHeaderAndChannelRows() {
        List<ShowDataNode> results = new ArrayList<>();
        RadioListRequest request = new RadioListRequest(RuntimeEnvironment.getApplication());
        // Every node delivered is appended, the cached one and the network one alike.
        request.setCallback(results::add);
        request.requestCategories();

        // The cache answer comes first, then the network one.
        assertTrue(StubWait.until(() -> results.size() == 2));
        List<ShowDataNode> rows = results.get(1).childNodes;
        assertEquals(1, rows.get(0).itemType);
        ShowDataNode channel = rows.get(1);
        assertEquals(2, channel.itemType);
        // radioCid is compared as an int and radioId as a String, so changing either field's type
        // breaks these checks.
        assertEquals(1, channel.radioCid);
        assertEquals("1", channel.radioId);
        assertEquals("敬拜频道", channel.radioName);
        // Only the scheme of the image address is checked, so any https address passes.
        assertTrue(channel.radioImage.startsWith("https://"));
    }
}
