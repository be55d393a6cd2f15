/*
 * Drives AlbumListRequest against the stub server, started once for the class, and records every
 * callback as one row in results. network() waits for the newest row that did not come from the
 * cache, so a cached answer arriving first is skipped. Tests that point Urls.apiHost elsewhere
 * depend on restoreHost putting the host back after each test. The offline test runs in order: an
 * online request writes the cache row, the test waits for that row, then it clears the active
 * network and expects the cached copy followed by a failed network answer.
 */
package com.britenia.zanplayer.business.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.component.dbmanager.CgiCacheNode;
import com.britenia.zanplayer.component.dbmanager.CgiCacheTable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The album page: paging through offset/limit, and the error path with and without a cached copy. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListRequestTest {
    /**
     * Read when the test instance is built, before the test body can change the static host, so
     * restoreHost puts back that value.
     */
    private final String apiHost = Urls.apiHost;
    /** One entry per callback: {songIds, totalCount, nextOffset, hasMore, bIsCache, errorCode}. */
    private final List<Object[]> results = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @After
    public void restoreHost() {
        Urls.apiHost = apiHost;
    }

    private AlbumListRequest request() {
        AlbumListRequest request = new AlbumListRequest(RuntimeEnvironment.getApplication());
        // The album argument is dropped; the slot order here must match the layout documented on
        // results, since the tests read slots by position.
        request.setCallback((album, tasks, total, next, more, cache, code) -> {
            List<String> ids = new ArrayList<>();
            tasks.forEach(t -> ids.add(t.mSongId));
            results.add(new Object[]{ids, total, next, more, cache, code});
        });
        return request;
    }

    private Object[] network() {
        // Slot 4 is the cache flag; a row counts only once that flag is false.
        assertTrue(StubWait.until(() -> !results.isEmpty() && !(Boolean) results.get(results.size() - 1)[4]));
        return results.get(results.size() - 1);
    }

    @Test
    public void pagesThroughAnAlbum() {
        // Album 1 holds three songs: offset 0 with limit 2 gives ids 1 and 2, total 3, next offset
        // 0 + 2 = 2, and more true because 2 is below 3.
        request().requestAlbumInfo("1", 0, 2);
        Object[] first = network();
        assertEquals(List.of("1", "2"), first[0]);
        assertEquals(3, first[1]);
        assertEquals(2, first[2]);
        assertEquals(true, first[3]);
        assertEquals(0, first[5]);

        // Emptied so network() cannot hand back the first page's row.
        results.clear();
        // Offset 2 with limit 2 leaves only song 3, and 2 + 1 reaches the total of 3, so more is
        // false.
        request().requestAlbumInfo("1", 2, 2);
        Object[] second = network();
        assertEquals(List.of("3"), second[0]);
        assertEquals(false, second[3]);
    }

    @Test
    public void hostWithNoServerGivesMinusOne() {
        // The .invalid top-level domain is reserved and never resolves, so the network call cannot
        // succeed.
        Urls.apiHost = "nowhere.invalid";
        request().requestAlbumInfo("2", 0, 20);
        Object[] last = network();
        assertEquals(-1, last[5]);
        assertEquals(-1, results.get(0)[5]); // nothing cached for that address either
    }

    @Test
    public void unknownAlbumGivesMinusOne() {
        request().requestAlbumInfo("99", 0, 20);
        assertEquals(-1, network()[5]);
    }

    @Test
    public void offlineReportsTheCachedCopyFirst() {
        request().requestAlbumInfo("6", 0, 20);
        assertEquals(0, network()[5]);
        // The cache row is written on the table's own thread.
        String key = CgiCacheNode.computeMd5("https://" + Urls.apiHost + "/album/info?album_id=6&offset=0&limit=20");
        assertTrue(StubWait.until(() -> CgiCacheTable.getInstance(RuntimeEnvironment.getApplication()).containsMd5(key)));
        results.clear();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        request().requestAlbumInfo("6", 0, 20);
        // With no active network two answers are expected: the cached copy, then a failed network
        // answer.
        assertTrue(StubWait.until(() -> results.size() == 2));
        assertEquals(true, results.get(0)[4]);
        assertEquals(0, results.get(0)[5]);
        // These ids are the ones stored by the online request earlier in this test.
        assertEquals(List.of("13", "14", "18"), results.get(0)[0]);
        assertFalse((Boolean) results.get(1)[4]);
        assertEquals(-1, results.get(1)[5]);
    }
}
