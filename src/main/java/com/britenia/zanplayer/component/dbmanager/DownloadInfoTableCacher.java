/*
 * Batches DownloadInfoTable column updates: addUpdate merges the changes for each song into one
 * pending command, and a timer flushes all pending commands to updateRecords once a second. The
 * pending map is guarded by this object's lock and is swapped out whole on each flush, so callers
 * can keep adding while a batch is written. The timer starts on the first addUpdate, so a change
 * reaches the table up to about a second later, plus any wait in the table's own queue.
 */
package com.britenia.zanplayer.component.dbmanager;

import com.britenia.zanplayer.business.download.model.DownloadTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadInfoTableCacher {
    /**
     * Created lazily by addUpdate. It runs flushPendingUpdates on its own thread, first after 1000
     * ms and then every 1000 ms, and nothing in this class cancels it.
     */
    private Timer timer;
    private DownloadInfoTable table;

    public DownloadInfoTableCacher(DownloadInfoTable downloadInfoTable) {
        table = downloadInfoTable;
    }

    /**
     * One pending change: the ORed column flags, and the task whose fields supply the values.
     */
    private class UpdateCommand {
        public int updateFlag;
        public DownloadTask task;
    }

    /**
     * Keyed by DownloadTask.computeMd5 of the songId. The map is null between a flush and the next
     * addUpdate.
     */
    private HashMap<String, UpdateCommand> pendingCommands;

    /**
     * The first update for a key stores the caller's task object itself. Later updates OR in their
     * flags and copy only the flagged fields into it. For example, a TOTAL_SIZE_FLAG (4) call
     * followed by a DOWNLOADED_SIZE_FLAG (8) call leaves flag 12, with the first task's totalBytes
     * and the second task's downloadedBytes.
     */
    public synchronized void addUpdate(DownloadTask task, int nUpdateFlag) {
        String key = DownloadTask.computeMd5(task.songId);
        if (pendingCommands == null) {
            pendingCommands = new HashMap<>();
        }
        UpdateCommand command = pendingCommands.get(key);
        if (command == null) {
            command = new UpdateCommand();
            command.updateFlag = nUpdateFlag;
            command.task = task;
            pendingCommands.put(key, command);
        } else {
            command.updateFlag |= nUpdateFlag;
            if ((nUpdateFlag & DownloadInfoTable.URL_FLAG) == DownloadInfoTable.URL_FLAG) {
                command.task.url = new String(task.url);
            }
            if ((nUpdateFlag & DownloadInfoTable.KEY_FLAG) == DownloadInfoTable.KEY_FLAG) {
                command.task.taskKey = new String(task.taskKey);
            }
            if ((nUpdateFlag & DownloadInfoTable.INT1_FLAG) == DownloadInfoTable.INT1_FLAG) {
                command.task.state = task.state;
            }
            if ((nUpdateFlag & DownloadInfoTable.TOTAL_SIZE_FLAG) == DownloadInfoTable.TOTAL_SIZE_FLAG) {
                command.task.totalBytes = task.totalBytes;
            }
            if ((nUpdateFlag & DownloadInfoTable.DOWNLOADED_SIZE_FLAG) == DownloadInfoTable.DOWNLOADED_SIZE_FLAG) {
                command.task.downloadedBytes = task.downloadedBytes;
            }
            if ((nUpdateFlag & DownloadInfoTable.SAVE_FILENAME_FLAG) == DownloadInfoTable.SAVE_FILENAME_FLAG) {
                command.task.savePath = new String(task.savePath);
            }
            if ((nUpdateFlag & DownloadInfoTable.SONG_ID_FLAG) == DownloadInfoTable.SONG_ID_FLAG) {
                command.task.songId = new String(task.songId);
            }
            if ((nUpdateFlag & DownloadInfoTable.ALBUM_URL_FLAG) == DownloadInfoTable.ALBUM_URL_FLAG) {
                command.task.albumUrl = new String(task.albumUrl);
            }
            if ((nUpdateFlag & DownloadInfoTable.ALBUM_NAME_FLAG) == DownloadInfoTable.ALBUM_NAME_FLAG) {
                command.task.albumName = new String(task.albumName);
            }
            if ((nUpdateFlag & DownloadInfoTable.AUTHOR_NAME_FLAG) == DownloadInfoTable.AUTHOR_NAME_FLAG) {
                command.task.singerName = new String(task.singerName);
            }
            if ((nUpdateFlag & DownloadInfoTable.INT2_FLAG) == DownloadInfoTable.INT2_FLAG) {
                command.task.noDownFlag = task.noDownFlag;
            }
        }

        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    flushPendingUpdates();
                }
            }, 1000, 1000);
        }
    }

    /**
     * Takes the map and clears the field under the lock, then builds the parallel task and flag
     * arrays outside the lock. updateRecords only queues the write, so the rows actually change
     * later on the table's executor.
     */
    private void flushPendingUpdates() {
        HashMap<String, UpdateCommand> commands;
        synchronized (this) {
            commands = pendingCommands;
            pendingCommands = null;
        }
        if (commands != null && commands.size() > 0) {
            DownloadTask[] tasks = new DownloadTask[commands.size()];
            int[] flags = new int[commands.size()];
            int nIndex = 0;
            for (Map.Entry<String, UpdateCommand> entry : commands.entrySet()) {
                UpdateCommand command = entry.getValue();
                tasks[nIndex] = entry.getValue().task;
                flags[nIndex] = command.updateFlag;
                nIndex++;
            }
            table.updateRecords(tasks, flags);
            commands.clear();
        }
    }
}
