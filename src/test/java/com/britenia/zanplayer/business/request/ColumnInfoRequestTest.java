/*
 * Requests a song column from the stub server with a full column address and checks the song nodes
 * the listener receives.
 */
package com.britenia.zanplayer.business.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A song column fetched with the column address form the stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class ColumnInfoRequestTest {

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @Test
    public void songColumnGivesSongNodes() {
        List<List<ShowDataNode>> results = new ArrayList<>();
        ColumnInfoRequest request = new ColumnInfoRequest(RuntimeEnvironment.getApplication());
        request.setRequestListener(nodes -> results.add(new ArrayList<>(nodes)));
        // The 2 passed here and show_type=2 in the address agree; limit=3 is why three nodes are
        // expected below.
        request.requestColumn(2, "https://" + Urls.apiHost + "/column/info?column_id=6&show_type=2&offset=0&limit=3");

        // The listener fires twice and only the second list is checked; each list is copied when
        // it arrives, so later changes to it cannot alter what was recorded.
        assertTrue(StubWait.until(() -> results.size() == 2));
        List<ShowDataNode> songs = results.get(1);
        assertEquals(3, songs.size());
        assertEquals("4", songs.get(0).songId);
        assertEquals("恩典之路", songs.get(0).songName);
        assertEquals("恩典之路", songs.get(0).albumName);
        assertEquals("苏雨恩", songs.get(0).singerName);
        assertEquals("1", songs.get(1).songId);
    }
}
