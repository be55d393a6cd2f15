package com.britenia.zanplayer.business.download;

import com.britenia.zanplayer.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.component.dbmanager.DownloadInfoTable;
import com.britenia.zanplayer.component.dbmanager.DownloadInfoTableCacher;
import com.britenia.zanplayer.component.download.DownloadService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A queued song is fetched from the stand-in through the download service and recorded as finished in download_info_table;
 *  a song the stand-in restricts is refused. */
@RunWith(RobolectricTestRunner.class)
public class DownloadModelTest {

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    /** The model on a connected network, bound to the download service, with its table loaded. */
    private static DownloadModel loadedModel(Application app) throws Exception {
        MainScreen.dropPlayer();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(new Intent().putExtra("extra_binder_type", 0)));
        DownloadModel model = DownloadModel.getInstance(app);
        assertTrue(StubWait.until(model::isLoaded));
        return model;
    }

    /** Reads the table's rows again until one matches, and returns the rows of that read. */
    private static List<DownloadTask> rowsOnceOneMatches(DownloadInfoTable table, java.util.function.Predicate<DownloadTask> match) {
        List<DownloadTask> rows = new ArrayList<>();
        assertTrue(StubWait.until(() -> {
            rows.clear();
            table.queryAllTasks((results, count) -> rows.addAll(results));
            StubWait.until(() -> !rows.isEmpty());
            return rows.stream().anyMatch(match);
        }));
        return rows;
    }

    @Test
    public void downloadCompletesIntoTheDownloadTable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadModel model = loadedModel(app);

        File target = new File(app.getCacheDir(), "3_山谷的花.mp3");
        DownloadTask task = model.enqueueTask("https://assets.example/audio/3.wav", "3", target.getPath(), "", "歌手", 0);
        assertTrue(StubWait.until(() -> task.state == DownloadTask.STATE_FINISHED));
        assertTrue(target.exists());
        assertEquals(task.totalBytes, target.length());
        assertTrue(target.length() > 44);

        DownloadInfoTable table = new DownloadInfoTable(app);
        table.openDatabase();
        rowsOnceOneMatches(table, r -> "3".equals(r.songId) && r.downloadedBytes == target.length()
                && target.getPath().equals(r.savePath));

        // Enqueued without an address, as the app's download link does: the song info the model fetches marks 平安夜
        // mNoDown, and the model refuses it.
        DownloadTask refused = model.enqueueTask(null, "7", new File(app.getCacheDir(), "7_平安夜.mp3").getPath(), "", "", 0);
        assertTrue(StubWait.until(() -> refused.errorMessage != null));
        assertEquals(DownloadTask.STATE_ERROR, refused.state);
        assertEquals("版权限制不提供免费下载", refused.errorMessage);
    }

    @Test
    public void aDownloadFailingBeforeAnyByteKeepsItsTempPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadModel model = loadedModel(app);

        // Nothing listens on port 1: the connection fails before any byte arrives.
        File target = new File(app.getCacheDir(), "4_主的恩典.mp3");
        DownloadTask task = model.enqueueTask("https://assets.example:1/audio/4.wav", "4", target.getPath(), "", "歌手", 0);
        assertTrue(StubWait.until(() -> task.state == DownloadTask.STATE_ERROR));
        assertEquals(target.getPath() + ".tmp", task.savePath);
    }

    @Test
    public void aStateMergedIntoAPendingUpdateOfTheSameSongIsWritten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadInfoTable table = new DownloadInfoTable(app);
        table.openDatabase();
        DownloadTask first = new DownloadTask();
        first.songId = "98";
        first.taskKey = DownloadTask.computeMd5("98");
        first.state = DownloadTask.STATE_QUEUED;
        first.totalBytes = 100;
        table.insertRecords(new DownloadTask[]{first});
        List<DownloadTask> rows = new ArrayList<>();
        table.queryAllTasks((results, count) -> rows.addAll(results)); // after the insert: one executor runs both
        assertTrue(StubWait.until(() -> !rows.isEmpty()));

        // Within one second: progress of the first task, then the state of a second task for the same song
        // (as after the song is removed and queued again).
        DownloadInfoTableCacher cacher = new DownloadInfoTableCacher(table);
        first.downloadedBytes = 10;
        cacher.addUpdate(first, DownloadInfoTable.DOWNLOADED_SIZE_FLAG);
        DownloadTask second = new DownloadTask();
        second.songId = "98";
        second.taskKey = first.taskKey;
        second.state = DownloadTask.STATE_PAUSED;
        cacher.addUpdate(second, DownloadInfoTable.INT1_FLAG);

        List<DownloadTask> written = rowsOnceOneMatches(table, r -> "98".equals(r.songId) && r.downloadedBytes == 10);
        assertEquals(DownloadTask.STATE_PAUSED, written.stream().filter(r -> "98".equals(r.songId)).findFirst().get().state);
        table.removeRecords(new DownloadTask[]{first});
    }

    @Test
    public void aNotFoundAnswerFailsTheDownloadAndSavesNoFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadModel model = loadedModel(app);

        // The stand-in has no song 99: it answers 404 with a short text page.
        File target = new File(app.getCacheDir(), "99_无此歌.mp3");
        DownloadTask task = model.enqueueTask("https://assets.example/audio/99.wav", "99", target.getPath(), "", "歌手", 0);
        assertTrue(StubWait.until(() -> task.state == DownloadTask.STATE_ERROR || task.state == DownloadTask.STATE_FINISHED));
        assertEquals(DownloadTask.STATE_ERROR, task.state);
        assertFalse(target.exists());
    }
}
