/*
 * Keeps the app's single play queue and drives a bound playback service from it. getInstance
 * builds one instance on the application context, which reads the saved play order and last task;
 * ensureRestored must be called to load the saved queue, and the first play request starts and
 * binds PlayerService, whose connection callback then plays the entry at playIndex. The queue is
 * held twice, as the ordered playlist and as tasksById keyed by song id, and the methods here that
 * add or remove entries update both. Player events come in through handleEvent, are moved to the
 * main thread, advance the queue on completion and are passed on through the publisher, while a
 * phone-state listener pauses and resumes around calls and a countdown timer can stop playback.
 */
package com.britenia.zanplayer.business.player;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.reflect.TypeToken;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.bus.LiveDataBus;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.collection.CappedLinkedList;
import com.britenia.zanplayer.member.player.event.Event;
import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.util.NetHelper;
import com.britenia.zanplayer.util.SPUtil;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.PreferenceTool;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PlayerModel {
    // 播放模式常量
    public static final int MODE_SEQUENTIAL = 1;    // 顺序播放
    public static final int MODE_SHUFFLE = 2;       // 随机播放
    /**
     * Neither playNext nor playPrevious moves playIndex in this mode (or any mode other than
     * shuffle, sequential and list loop), so the same entry is played again.
     */
    public static final int MODE_SINGLE_LOOP = 3;
    /**
     * Behaves exactly like MODE_SEQUENTIAL in playNext and playPrevious: both wrap around at the
     * ends of the queue.
     */
    public static final int MODE_LIST_LOOP = 4;
    /**
     * Created lazily by getInstance under the class lock and never reset.
     */
    private static PlayerModel instance = null;
    /**
     * Used by handleEvent to re-post events raised off the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * True from the start of bindPlayerService until the connection succeeds, fails or drops; it
     * keeps a second bind from starting while one is pending.
     */
    private boolean connecting = false;
    private ServiceConnection serviceConnection = null;
    /**
     * Set only in onServiceConnected when the binder is a PlayerService.PlayerBinder, and cleared
     * on disconnect and on unbind.
     */
    private IPlayerManager playerManager = null;
    /**
     * Index of the playlist by mSongId holding the same PlayerTask objects as playlist, so a
     * change made through either is seen in both; createTaskFull and replaceQueue keep song ids
     * unique.
     */
    private HashMap<String, PlayerTask> tasksById = new HashMap<>();
    private ArrayList<PlayerTask> playlist = new ArrayList<>();
    /**
     * Tasks that actually reached the player, added in playTask; shuffle-mode playPrevious walks
     * back through it.
     */
    private CappedLinkedList<PlayerTask> history = new CappedLinkedList<>(128);
    /**
     * Position in playlist of the current entry; it is saved with the queue and clamped to the
     * list on restore.
     */
    private int playIndex = 0;
    /**
     * The last task saved to preferences, used by saveCurrentTask to skip rewriting unchanged data
     * and as the fallback in getPlayingTask.
     */
    private PlayerTask currentTask;
    /**
     * Makes ensureRestored run restoreQueue only once per process.
     */
    private boolean loaded = false;
    private PlayerModelPublisher publisher = new PlayerModelPublisher();
    private int playOrder = MODE_SEQUENTIAL;  // 默认是顺序播放
    /**
     * Held for callers through the getter and setter; the sleep timer resets it to 0 when it
     * finishes.
     */
    private int timerType = 0;
    private CountDownTimer sleepTimer;
    /**
     * Set when the sleep timer ends with the stop-after-track setting on; the next COMPLETED event
     * then stops instead of advancing and clears it.
     */
    private boolean stopAfterCurrent = false;
    private boolean pausedByCall = false;  // 是否因来电暂停的，用于通话结束后自动恢复
    /**
     * Registered only when READ_PHONE_STATE is granted; stopPlayback unregisters it, and
     * bindPlayerService registers it again.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // 播放器没初始化就不用管了
            if (playerManager == null) {
                return;
            }
            // Ringing and off-hook both pause only when something is playing, so a song the user
            // had already paused is not resumed when the call ends.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // 来电了，如果正在播放就暂停
                if (playerManager.isPlaying()) {
                    pausedByCall = true;
                    playerManager.pause();
                }
                return;
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // 接了电话，也要暂停
                if (playerManager.isPlaying()) {
                    pausedByCall = true;
                    playerManager.pause();
                }
                return;
            }
            // state == IDLE 表示电话挂了，如果之前是因为电话才暂停的就自动恢复播放
            if (state == TelephonyManager.CALL_STATE_IDLE && pausedByCall) {
                pausedByCall = false;
                playerManager.start();
            }
        }
    };

    /**
     * Receives the application context from getInstance, so the long-lived singleton does not hold
     * an activity. Registering for call state needs READ_PHONE_STATE; without it, calls do not
     * pause playback.
     */
    private PlayerModel(Context context) {
        this.context = context;

        // 监听来电状态，通话时暂停播放
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // 读取保存的播放顺序设置
        playOrder = PreferenceTool.getPlayOrder(this.context);
        // Only the last task is restored here; the queue waits for ensureRestored.
        currentTask = restoreCurrentTask();
    }

    /**
     * Returns null when no instance exists yet and the context or its application context is null;
     * once the instance exists, the argument is ignored.
     */
    public synchronized static PlayerModel getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }

            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return null;
            }

            instance = new PlayerModel(appContext);
        }

        return instance;
    }

    /**
     * Compares ten string fields, each null-tolerant through TextUtils.equals; a null task never
     * matches, so saveCurrentTask writes whenever nothing was saved before.
     */
    private boolean isSameTask(PlayerTask t1, PlayerTask t2) {
        if (t1 == null || t2 == null) {
            return false;
        }
        return TextUtils.equals(t1.mSongId, t2.mSongId)
                && TextUtils.equals(t1.mSongName, t2.mSongName)
                && TextUtils.equals(t1.mSingerName, t2.mSingerName)
                && TextUtils.equals(t1.mSingerId, t2.mSingerId)
                && TextUtils.equals(t1.mAlbumId, t2.mAlbumId)
                && TextUtils.equals(t1.mAlbumName, t2.mAlbumName)
                && TextUtils.equals(t1.mAlbumUrl, t2.mAlbumUrl)
                && TextUtils.equals(t1.mLrcLink, t2.mLrcLink)
                && TextUtils.equals(t1.mPlayUrl, t2.mPlayUrl)
                && TextUtils.equals(t1.mFilePath, t2.mFilePath);
    }

    // 转发事件到主线程处理
    private void dispatchEvent(String playTaskId, Event event, long extra1, long extra2) {
        // Reached through mainHandler, so handleEvent's looper check passes on this second call
        // and the event is processed directly.
        handleEvent(playTaskId, event, extra1, extra2);
    }

    /**
     * Any parse failure or a task without a song id yields null, so a corrupt preference just
     * means there is no last task.
     */
    private PlayerTask restoreCurrentTask() {
        String json = PreferenceTool.getCurrentTaskJson(context);
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        PlayerTask task = null;
        try {
            task = JsonUtil.fromJson(json, PlayerTask.class);
            if (task != null && !TextUtils.isEmpty(task.mSongId)) {
                return task;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * syncTaskToQueue with no fallback: the player's task is matched by song id in the queue or
     * appended to it.
     */
    private PlayerTask findOrAddTask(PlayerTask taskFromPlayer) {
        return syncTaskToQueue(taskFromPlayer, null);
    }

    /**
     * Merges a task reported by the player into the queue and makes it current. The playlist is
     * searched first for the same mSongId; if none is found, queueTask is used only when its song
     * id matches too. A match gets the player's data copied into it and playIndex moves to the
     * found position, staying put if only queueTask matched. Otherwise a new entry is appended and
     * indexed and playIndex points at it: queue [A, B] with player task C gives [A, B, C] and
     * playIndex 2. A task without a song id returns queueTask unchanged.
     */
    private PlayerTask syncTaskToQueue(PlayerTask taskFromPlayer, PlayerTask queueTask) {
        if (taskFromPlayer == null || TextUtils.isEmpty(taskFromPlayer.mSongId)) {
            return queueTask;
        }

        PlayerTask targetTask = queueTask;
        int index = -1;
        if (playlist != null) {
            for (int i = 0; i < playlist.size(); i++) {
                PlayerTask task = playlist.get(i);
                if (task != null && TextUtils.equals(taskFromPlayer.mSongId, task.mSongId)) {
                    targetTask = task;
                    index = i;
                    break;
                }
            }
        }

        if (targetTask != null && TextUtils.equals(taskFromPlayer.mSongId, targetTask.mSongId)) {
            targetTask.copyData(taskFromPlayer);
            playIndex = index >= 0 ? index : playIndex;
            saveCurrentTask(targetTask);
            return targetTask;
        }

        PlayerTask task = new PlayerTask(taskFromPlayer);
        if (playlist == null) {
            playlist = new ArrayList<>();
        }
        playlist.add(task);
        // Keeps tasksById in step with playlist so handleEvent and playById can find the new
        // entry.
        tasksById.put(task.mSongId, task);
        playIndex = playlist.size() - 1;
        saveCurrentTask(task);
        return task;
    }

    /**
     * Loads the saved queue through replaceQueue, then clamps the saved index into range: a saved
     * 7 with 3 tasks becomes 2, and a negative value becomes 0. The last task is merged
     * afterwards, which moves playIndex to it and appends it if the saved queue lacked it.
     */
    private void restoreQueue() {
        String json = PreferenceTool.getPlaylistJson(context);
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<ArrayList<PlayerTask>>() {
            }.getType();
            ArrayList<PlayerTask> tasks = (ArrayList<PlayerTask>) JsonUtil.fromJson(json, type);
            if (tasks != null && tasks.size() > 0) {
                replaceQueue(tasks);
                playIndex = Math.max(0, Math.min(PreferenceTool.getPlayIndex(context), playlist.size() - 1));
            }
        }

        if (currentTask != null && !TextUtils.isEmpty(currentTask.mSongId)) {
            findOrAddTask(currentTask);
        }
    }

    /**
     * Skips tasks without a song id and tasks whose ten compared fields equal the last saved task,
     * so repeated events for the same song do not rewrite preferences.
     */
    private void saveCurrentTask(PlayerTask task) {
        if (task == null || TextUtils.isEmpty(task.mSongId)) {
            return;
        }

        if (isSameTask(currentTask, task)) {
            return;
        }

        currentTask = new PlayerTask(task);
        String json = JsonUtil.toJson(currentTask, PlayerTask.class);
        PreferenceTool.saveCurrentTaskJson(context, json);
    }

    /**
     * Queue and index are saved together so restoreQueue can pair them; only savePlayerState calls
     * this.
     */
    private void saveQueue() {
        if (playlist != null) {
            String json = JsonUtil.toJson(playlist, new TypeToken<ArrayList<PlayerTask>>() {
            }.getType());
            PreferenceTool.savePlaylistJson(context, json);
            PreferenceTool.savePlayIndex(context, playIndex);
        }
    }

    /**
     * Starts PlayerService if it is not running and binds to it, returning at once when already
     * bound or while a bind is pending. If starting the service throws, connecting is reset and no
     * bind is tried. On connection the binder is initialised and playAt(playIndex) plays the
     * current entry, which is how a play request made before binding takes effect.
     */
    private void bindPlayerService() {
        if (playerManager != null || connecting) {
            return;
        }

        connecting = true;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registered again here because stopPlayback removes the listener.
        if (tm != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        if (!PlayerService.isRunning()) {
            Intent intent = new Intent();
            intent.setClass(context, PlayerService.class);
            try {
                // From Android O a background app must start a service with
                // startForegroundService, after which the service has to call startForeground
                // promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, intent);
                }
                else {
                    context.startService(intent);
                }
            }
            catch (RuntimeException ex) {
                connecting = false;
                return;
            }
        }
        // serviceConnection stays non-null from a bind until its disconnect, so this prevents a
        // second bind with another connection object.
        if (playerManager == null && serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    connecting = false;
                    if (service == null || !(service instanceof PlayerService.PlayerBinder)) {
                        playerManager = null;
                        serviceConnection = null;
                    }
                    else {
                        playerManager = (PlayerService.PlayerBinder) service;
                        if (playerManager != null) {
                            playerManager.init(context.getApplicationContext());
                        }
                    }

                    playAt(playIndex);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    connecting = false;
                    playerManager = null;
                    serviceConnection = null;
                }
            };

            Intent intent = new Intent();
            intent.setClass(context, PlayerService.class);

            // A false result means no callback will arrive, so the state is reset here to allow a
            // later attempt.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                serviceConnection = null;
                connecting = false;
            }
        }
    }

    /**
     * Hands a task to the player, with a network check for streamed songs. A task with no local
     * file on a non-wifi network, while mobile playback is off and the application context is
     * available, is diverted to a confirmation dialog and goes no further. Otherwise it is saved
     * as current, TASK_PLAY_REQUESTED is published and the bind is started; the task reaches the
     * player, the recent-songs record and history only if the service is already bound, and
     * otherwise the connection callback plays playIndex.
     */
    private void playTask(final PlayerTask task) {
        // 没有用本地文件，需要判断是否联网，防止流量消耗
        if (task != null) {
            String path = task.mFilePath;
            if (path == null || path.isEmpty()) {
                if (ZanplayerApplication.getAppContext() != null) {
                    String type = NetHelper.getNetworkGeneration(context);
                    if (!type.equals("wifi")) {
                        if (!FragmentPageMine.isOpen3gEnabled()) {
                            showMobileDataDialog(task);
                            return;
                        }
                    }
                }
            }
        }

        if (task != null) {
            saveCurrentTask(task);
            publisher.onPlayerEvent(task, Event.create(Event.PlayerEvent.TASK_PLAY_REQUESTED, Boolean.TRUE), 0, 0);
        }
        bindPlayerService();
        if (playerManager != null && task != null) {
            playerManager.replaceTask(task);
            // 同时，记录一下歌曲到历史记录
            SongModel songModel = SongModel.GenSongModel(task);
            if (songModel != null) {
                // 更新最近播放的歌曲历史记录
                SPUtil.addSongHistory(context, songModel, LoginHelper.getInstance(context).getEncodedBduss());
            }
            history.add(task);
        }
    }

    // 使用移动数据播放前让用户确认
    private void showMobileDataDialog(final PlayerTask task) {
        CommonDialog dialog = new CommonDialog(ZanplayerApplication.getAppContext(), "\u6e29\u99a8\u63d0\u793a",
                "\u60a8\u6b63\u5728\u4f7f\u7528\u79fb\u52a8\u6570\u636e\u6d41\u91cf\u64ad\u653e\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                "\u7ee7\u7eed\u64ad\u653e", "\u53d6\u6d88\u64ad\u653e");
        dialog.setCallBack(new CommonDialog.ICallBack() {
            @Override
            public boolean onDialogButton(Dialog dialog, int choice) {
                if (choice == 0) {
                    // 继续播放，并记住允许使用移动数据
                    FragmentPageMine.setOpen3gEnabled(true);
                    playTask(task);
                    dialog.dismiss();
                }
                else if (choice == 1) {
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Returns the buffered position, not the play position; 0 while unbound.
     */
    public long getPlayerProgress() {
        if (playerManager != null) {
            return playerManager.getBufferedPosition();
        }

        return 0;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    /**
     * Prefers the player's own current task, falling back to the saved currentTask when unbound or
     * when the player has none, and merges it through syncTaskToQueue with the entry at playIndex
     * as fallback. This getter can therefore change state: it may append to the queue, move
     * playIndex and save the current task.
     */
    public PlayerTask getPlayingTask() {
        PlayerTask playlistTask = null;
        if (playlist != null && !playlist.isEmpty() && playIndex >= 0 && playIndex < playlist.size()) {
            playlistTask = playlist.get(playIndex);
        }

        PlayerTask playerTask = null;
        if (playerManager != null) {
            playerTask = playerManager.getCurrentTask();
        }

        PlayerTask targetTask = playerTask != null && !TextUtils.isEmpty(playerTask.mSongId) ? playerTask : currentTask;
        return syncTaskToQueue(targetTask, playlistTask);
    }

    /**
     * Returns the queue's own object, so changes made to it show in playlist too.
     */
    public PlayerTask getTaskById(String playerTaskId) {
        synchronized (tasksById) {
            if (tasksById.containsKey(playerTaskId)) {
                return tasksById.get(playerTaskId);
            }
        }

        return null;
    }

    public int getTimerType() {
        return timerType;
    }

    public boolean isPlaying() {
        if (playerManager != null) {
            return playerManager.isPlaying();
        }

        return false;
    }

    public void notifyTaskChanged(PlayerTask task) {
        if (task != null) {
            publisher.onPlayerEvent(task, Event.create(Event.PlayerEvent.TASK_CHANGED, Boolean.TRUE), 0, 0);
        }
    }

    /**
     * 处理播放器分发的事件，转发到所有IPlayerModelListener
     */
    public void handleEvent(String playTaskId, Event event, long extra1, long extra2) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> dispatchEvent(playTaskId, event, extra1, extra2));
            return;
        }

        PlayerTask task = null;
        if (tasksById.containsKey(playTaskId)) {
            task = tasksById.get(playTaskId);
        }
        if (task == null) {
            PlayerTask currentTask = playerManager != null ? playerManager.getCurrentTask() : null;
            if (currentTask != null && TextUtils.equals(playTaskId, currentTask.mSongId)) {
                task = findOrAddTask(currentTask);
            }
        }
        if (task != null) {
            saveCurrentTask(task);
        }

        if (event.getId() == Event.PlayerEvent.COMPLETED) {
            if (stopAfterCurrent) {
                // 定时器时间到了，选了"播完这首再关"，所以播完后停止
                playerManager.stop();
                stopAfterCurrent = false;
            }
            else {
                // task 播放完毕，自动进入下一首
                playNext();
            }
        }
        publisher.onPlayerEvent(task, event, extra1, extra2);
    }

    public boolean pausePlayback() {
        if (playerManager != null) {
            return playerManager.pause();
        }

        return false;
    }

    /**
     * Shuffle shuffles a copy of the list and plays its first element, so any entry, the current
     * one included, can come next. Sequential and list loop both step forward and wrap: with 3
     * entries, index 2 goes to 0. Other modes keep playIndex and replay the same entry. The clamp
     * also brings back an index left out of range by removeTasks or clearQueue.
     */
    public boolean playNext() {
        if (playlist == null || playlist.isEmpty()) return false;
        
        if (playOrder == MODE_SHUFFLE) {
            // 随机播放模式
            ArrayList<PlayerTask> shuffledList = new ArrayList<>(playlist);
            Collections.shuffle(shuffledList);
            String nextTaskId = shuffledList.get(0).mSongId;
            playById(nextTaskId);
        } else {
            if (playOrder == MODE_SEQUENTIAL || playOrder == MODE_LIST_LOOP) {
                // 顺序播放逻辑
                playIndex++;
                if (playIndex >= playlist.size()) {
                    playIndex = 0;
                }
            }
            playIndex = Math.max(0, Math.min(playIndex, playlist.size() - 1));  // 防止越界
            playAt(playIndex);
        }
        
        history.resetCursor();
        return true;
    }

    /**
     * Shuffle steps back through history and steps once more when the first step lands on the song
     * now playing; the identity check works because history and getPlayingTask both hold queue
     * objects. Other ordered modes step back and wrap: with 3 entries, index 0 goes to 2. Returns
     * true for any non-empty queue even if nothing was played.
     */
    public boolean playPrevious() {
        if (playlist == null || playlist.isEmpty()) return false;
        
        if (playOrder == MODE_SHUFFLE) {
            // 随机播放模式
            PlayerTask lastTask = history.previous();
            if (lastTask != null) {
                // 如果 cursor 指向的就是当前正在播的歌，再往前退一次才是真正上一首
                PlayerTask currentTask = this.getPlayingTask();
                if (lastTask == currentTask) {
                    lastTask = history.previous();
                }
                String lastTaskId = lastTask.mSongId;
                playById(lastTaskId);
            }
        } else {
            if (playOrder == MODE_SEQUENTIAL || playOrder == MODE_LIST_LOOP) {
                // 顺序播放逻辑
                playIndex--;
                if (playIndex < 0) {
                    playIndex = playlist.size() - 1;
                }
            }
            playIndex = Math.max(0, Math.min(playIndex, playlist.size() - 1));  // 防止越界
            playAt(playIndex);
        }
        return true;
    }

    /**
     * Call before reading the queue; later calls do nothing, even after clearQueue.
     */
    public void ensureRestored() {
        if (loaded) return;
        loaded = true;
        restoreQueue();
    }

    /**
     * Leaves playIndex and the saved preferences as they are; a following savePlayerState writes
     * an empty queue.
     */
    public void clearQueue() {
        tasksById.clear();
        playlist.clear();
    }

    public void removeListener(IPlayerModelListener oldListener) {
        publisher.removeListener(oldListener);
    }

    /**
     * Unknown ids are skipped, and playIndex is not adjusted here; playNext and playPrevious clamp
     * it back into range.
     */
    public void removeTasks(ArrayList<String> playTaskIds) {
        if (playTaskIds == null || playTaskIds.isEmpty()) return;
        
        for (String taskId : playTaskIds) {
            PlayerTask task = tasksById.remove(taskId);
            if (task != null) {
                playlist.remove(task);
            }
        }
    }

    /**
     * Persists queue, index and play order; the constructor reads the order back and
     * ensureRestored reads the queue.
     */
    public void savePlayerState() {
        saveQueue();
        PreferenceTool.savePlayOrder(context, playOrder);
    }

    public boolean seekTo(long postionMilsec) {
        if (playerManager != null) {
            return playerManager.seekTo(postionMilsec);
        }

        return false;
    }

    /**
     * Takes effect on the next playNext or playPrevious and is persisted only by savePlayerState;
     * values other than shuffle, sequential and list loop behave like single loop.
     */
    public void setPlayOrder(int order) {
        playOrder = order;
    }

    public void setTimerType(int type) {
        timerType = type;
    }

    /**
     * Returns true when nothing was bound. The call listener stays off until the service is bound
     * again.
     */
    public boolean stopPlayback() {
        boolean stopped = true;
        if (playerManager != null) {
            stopped = playerManager.stop();
        }
        // Unbinding before stopping the service clears playerManager, so later calls take the
        // unbound paths and the next play request starts and binds afresh.
        unbindPlayerService();
        stopPlayerService();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        return stopped;
    }

    /**
     * When bound, resumes the player and returns its result; when unbound, asks to play the entry
     * at playIndex, which binds the service, and returns false even though playback may follow.
     */
    public boolean startPlayback() {
        if (playerManager != null) {
            return playerManager.start();
        }
        playAt(playIndex);
        return false;
    }

    /**
     * Returns true for any in-range position, even when the entry is null or playTask stops at the
     * mobile-data dialog. playIndex is set first so that the connection callback plays this same
     * entry.
     */
    public boolean playAt(int position) {
        if (playlist == null || playlist.isEmpty() || position < 0 || position >= playlist.size()) {
            return false;
        }
        
        playIndex = position;
        PlayerTask task = playlist.get(position);
        if (task != null) {
            playTask(task);
        }
        return true;
    }

    /**
     * The id must be both in tasksById and in playlist; playIndex is found by a linear scan of the
     * list, and false is returned when the scan finds no match.
     */
    public boolean playById(final String playTaskId) {
        if (playlist == null || playlist.isEmpty()) {
            return false;
        }
        if (playTaskId == null || playTaskId.length() == 0) {
            return false;
        }

        PlayerTask task = null;
        if (tasksById.containsKey(playTaskId)) {
            task = tasksById.get(playTaskId);
        }
        if (task == null) {
            return false;
        }
        playIndex = 0;
        for (PlayerTask playerTask : playlist) {
            if (playerTask.mSongId != null && playerTask.mSongId.equals(playTaskId)) {
                break;
            }
            playIndex++;
        }

        if (playIndex >= playlist.size()) {
            return false;
        }
        playTask(task);
        return true;
    }

    // 启动倒计时，每秒通知一次剩余秒数
    public void startSleepTimer(int minutes) {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }

        if (minutes > 0) {
            long durationMs = minutes * 60 * 1000L;
            sleepTimer = new CountDownTimer(durationMs, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // 每秒发一次剩余秒数
                    long seconds = millisUntilFinished / 1000;
                    LiveDataBus.getInstance().with("timer").post(seconds);
                }

                @Override
                public void onFinish() {
                    // 时间到了，恢复成没开定时器的状态
                    boolean afterTrack = PreferenceTool.getStopSetting(context);
                    timerType = 0;

                    if (afterTrack) {
                        // 选了"播完这首再关"，标记一下等这首播完自动停
                        stopAfterCurrent = true;
                    }
                    else {
                        // 直接停播
                        if (playerManager != null) {
                            playerManager.stop();
                        }
                    }
                }
            };
            sleepTimer.start();
        }
        else {
            // 取消定时，通知倒计时归零
            LiveDataBus.getInstance().with("timer").post(0L);
        }
    }

    /**
     * stopService alone does not destroy a service that is still bound, which is why stopPlayback
     * unbinds first.
     */
    private void stopPlayerService() {
        Intent intent = new Intent();
        intent.setClass(context, PlayerService.class);
        context.stopService(intent);
    }

    /**
     * Copies the data into the queue entry with the same song id, keeping that object's identity
     * in playlist and history. The task is saved as current and TASK_CHANGED is published even
     * when the id is not queued, in which case the queue stays unchanged.
     */
    public void updateTask(PlayerTask task) {
        // 根据taskId更新对应的task
        if (tasksById.containsKey(task.mSongId)) {
            PlayerTask oldTask = tasksById.get(task.mSongId);
            if (oldTask != null) {
                oldTask.copyData(task);
            }
        }
        saveCurrentTask(task);

        // 发送任务变化事件
        publisher.onPlayerEvent(task, Event.create(Event.PlayerEvent.TASK_CHANGED, Boolean.TRUE), 0, 0);
    }

    /**
     * Resets all three binding fields even when nothing was bound, so the next bindPlayerService
     * starts from scratch.
     */
    private void unbindPlayerService() {
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        playerManager = null;
        connecting = false;
    }

    public boolean isPrepared() {
        if (playerManager != null) {
            return playerManager.isPlayRequested();
        }

        return false;
    }

    public void addListener(IPlayerModelListener newListener) {
        publisher.addListener(newListener);
    }

    /**
     * The shorter overloads pass null for the cover URL and singer name.
     */
    public PlayerTask createTask(final String songId, final String songName, final String albumId, final String filePath) {
        return createTaskWithCover(songId, songName, albumId, filePath, null);
    }

    public PlayerTask createTaskWithCover(final String songId, final String songName, final String albumId, final String filePath, final String coverUrl) {
        return createTaskFull(songId, songName, albumId, filePath, coverUrl, null);
    }

    /**
     * Appends a new entry to the end of the queue and the index; returns null, adding nothing,
     * when the song id is already queued. It neither plays the task nor saves the queue.
     */
    public PlayerTask createTaskFull(final String songId, final String songName, final String albumId, final String filePath, final String coverUrl, final String singerName) {
        if (tasksById.containsKey(songId)) {
            return null;
        }

        PlayerTask task = new PlayerTask();
        task.mSongId = songId;
        task.mSongName = songName;
        task.mAlbumUrl = coverUrl;
        task.mFilePath = filePath;
        task.mAlbumId = albumId;
        task.mSingerName = singerName;
        playlist.add(task);
        tasksById.put(songId, task);
        return task;
    }

    /**
     * Merges into the existing queue: entries whose song ids appear in tasks are first removed
     * from wherever they were, then new entries built from tasks are appended in order, so other
     * entries stay in front. Example: queue [A, B, C] and tasks [C, D] give [A, B, C, D] with
     * fresh C and D objects. For duplicate ids inside tasks only the first is kept; playIndex is
     * not touched.
     */
    public void replaceQueue(final ArrayList<PlayerTask> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }

        for (PlayerTask task : tasks) {
            if (task == null) {
                continue;
            }
            PlayerTask oldTask = tasksById.remove(task.mSongId);
            if (oldTask != null) {
                playlist.remove(oldTask);
            }
        }

        for (PlayerTask task : tasks) {
            if (task == null || tasksById.containsKey(task.mSongId)) {
                continue;
            }
            PlayerTask queueTask = new PlayerTask(task);
            playlist.add(queueTask);
            tasksById.put(task.mSongId, queueTask);
        }
    }

    /**
     * Keeps the in-memory queue; clearing currentTask also makes the next saveCurrentTask write
     * unconditionally.
     */
    public void clearSavedState() {
        PreferenceTool.clearSavedPlaylist(context);
        PreferenceTool.clearSavedCurrentTask(context);
        currentTask = null;
    }

    /**
     * Returns the live list, so changes made through it bypass tasksById.
     */
    public ArrayList<PlayerTask> getQueue() {
        return playlist;
    }

    public int getBufferPercent() {
        if (playerManager != null) {
            return playerManager.getBufferPercent();
        }

        return 0;
    }

    public long getCurrentPosition() {
        if (playerManager != null) {
            return playerManager.getCurrentPostion();
        }

        return 0;
    }

    public long getDuration() {
        if (playerManager != null) {
            return playerManager.getDuration();
        }

        return 0;
    }
}
