/*
 * Subscribes to the recent-history stream, then writes and deletes rows on short-lived worker
 * threads and waits for each emission to reflect the change. The first emission must be empty, so
 * the table starts with no rows. offMain joins each writer before the next step, so writes happen
 * in order and their results are visible to the test thread.
 */
package com.britenia.zanplayer.component.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.component.room.dao.SearchHistoryDao;
import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;

/** The search history: a saved keyword is found again, and the recent list re-emits on every change. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDaoTest {

    @Test
    public void recentHistoriesReEmitOnChange() {
        SearchHistoryDao dao = ZanRoomDB.getInstance(RuntimeEnvironment.getApplication()).searchHistoryDao();
        List<List<String>> emitted = new CopyOnWriteArrayList<>();
        Disposable d = dao.loadRecentHistories().subscribe(rows -> {
            List<String> words = new ArrayList<>();
            rows.forEach(r -> words.add(r.getSearchKeywords()));
            emitted.add(words);
        });
        assertTrue(StubWait.until(() -> emitted.size() == 1));
        assertEquals(List.of(), emitted.get(0));

        // Room refuses the main thread; the page writes on Schedulers.io().
        offMain(() -> dao.insert(new SearchHistoryModel("晨光")));
        offMain(() -> dao.insert(new SearchHistoryModel("恩典")));
        // Newest first: 恩典 was inserted after 晨光 and leads the list.
        assertTrue(StubWait.until(() -> emitted.get(emitted.size() - 1).equals(List.of("恩典", "晨光"))));
        List<Integer> found = new ArrayList<>();
        // found is filled on the worker thread; the join in offMain makes that add visible before
        // the assertion.
        offMain(() -> found.add(dao.findByKeywords("晨光").size()));
        assertEquals(List.of(1), found);

        // The lookup and the delete run together on one worker thread.
        offMain(() -> dao.deleteList(dao.findByKeywords("恩典")));
        assertTrue(StubWait.until(() -> emitted.get(emitted.size() - 1).equals(List.of("晨光"))));
        // Disposing stops further emissions into emitted after the test.
        d.dispose();
    }

    private static void offMain(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
