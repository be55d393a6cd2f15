/*
 * Plays one song task at a time on a TVK media player. startTask records the task, opens a local
 * file at once if the task has one, then requests song info asynchronously and opens a downloaded
 * file or the play URL when the info arrives. Player callbacks and the control methods report
 * progress as events to the shared PlayerModel, keyed by song id. Cached files derived from the
 * play URL are deleted on completion, error, pause, stop, replacement and release. init must run
 * before startTask or any control method, because it creates the player and obtains the model.
 */
package com.britenia.zanplayer.business.player;

import android.content.Context;
import android.util.Log;

import com.tencent.qqlive.mediaplayer.api.TVK_IMediaPlayer;
import com.tencent.qqlive.mediaplayer.api.TVK_MediaPlayerFactory;
import com.britenia.zanplayer.business.download.config.MutilScreenConfig;
import com.britenia.zanplayer.business.request.PlayerInfoRequest;
import com.britenia.zanplayer.member.player.event.Event;
import com.britenia.zanplayer.util.CacheUtil;
import com.britenia.zanplayer.util.FileUtil;
import com.britenia.zanplayer.component.dbmanager.CgiCacheNode;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class PlayerManager implements IPlayerManager {
    public static final String TAG = PlayerManager.class.getSimpleName();
    private volatile PlayerTask currentTask = null;
    private Context context = null;
    private TVK_IMediaPlayer mediaPlayer = null;
    /**
     * Incremented for each song-info request; a response whose captured value differs from the
     * current one belongs to a superseded task and is dropped.
     */
    private final AtomicLong requestGeneration = new AtomicLong(0);
    private PlayerModel model = null;
    private PlayerCoreMsgHandler msgHandler = null;
    /**
     * Whether the caller last asked to play: set by startTask and start, cleared by pause, stop,
     * release and a null task, and independent of the player's actual state.
     */
    private boolean playRequested = false;

    private void deleteCachedFiles(String songUrl) {
        if(songUrl == null) {
            return;
        }
        if(songUrl.isEmpty()) {
            return;
        }
        // The cached file is named by the URL's MD5; a null or empty URL or hash returns before
        // any file is touched.
        String songFileName = CgiCacheNode.computeMd5(songUrl);
        if(songFileName == null) {
            return;
        }
        if(songFileName.isEmpty()) {
            return;
        }
        String cacheDir = MutilScreenConfig.getCacheDir();
        FileUtil.deleteFile(cacheDir + songFileName);
        // also delete the upper-case variant of the cached file name
        FileUtil.deleteFile(cacheDir + songFileName.toUpperCase(Locale.US));
    }

    /**
     * Receives the player callbacks registered in init and forwards them to the model under the
     * current task's song id.
     */
    private class PlayerCoreMsgHandler implements TVK_IMediaPlayer.OnVideoPreparingListener, TVK_IMediaPlayer.OnVideoPreparedListener,
            TVK_IMediaPlayer.OnCompletionListener, TVK_IMediaPlayer.OnErrorListener, TVK_IMediaPlayer.OnInfoListener,
            TVK_IMediaPlayer.OnSeekCompleteListener {

        @Override
        public void onCompletion(TVK_IMediaPlayer mpImpl) {
            getCurrentPostion();
            getDuration();

            deleteCachedFiles(currentTask.mPlayUrl);

            model.handleEvent(currentTask.mSongId, Event.create(Event.PlayerEvent.COMPLETED, true), 0, 0);
        }

        @Override
        public boolean onError(TVK_IMediaPlayer mpImpl, int modelType, int what, int extra, String detailInfo, Object info) {
            deleteCachedFiles(((currentTask == null)?null:currentTask.mPlayUrl));
            // Only clears cached files; no event is sent to the model for an error.
            return false;
        }

        @Override
        public void onSeekComplete(TVK_IMediaPlayer mpImpl) {
            model.handleEvent(currentTask.mSongId, Event.create(Event.PlayerEvent.SEEK_COMPLETE, true), 0, 0);
        }

        @Override
        public void onVideoPrepared(TVK_IMediaPlayer mpImpl) {
            model.handleEvent(currentTask.mSongId, Event.create(Event.PlayerEvent.PREPARED, true), 0, 0);
            // Playback begins as soon as preparation ends, so start() also sends STARTED right
            // after PREPARED.
            start();
        }

        @Override
        public boolean onInfo(TVK_IMediaPlayer mpImpl, int what, Object extra) {
            return false;
        }

        @Override
        public void onVideoPreparing(TVK_IMediaPlayer mpImpl) {
            model.handleEvent(currentTask.mSongId, Event.create(Event.PlayerEvent.PREPARING, true), 0, 0);
        }
    }

    private boolean isCurrentRequest(final PlayerTask requestedTask,
                                     final String requestedSongId,
                                     final long requestGeneration) {
        // All checks must pass: the generation shows no newer request began, the identity check
        // rules out a replaced task, and the id check compares against the task's current id. For
        // example, startTask(A) takes generation 1 and startTask(B) takes 2, so A's late reply
        // fails the first test.
        return this.requestGeneration.get() == requestGeneration
                && currentTask == requestedTask
                && currentTask != null
                && requestedSongId.equals(currentTask.mSongId);
    }

    private void loadPlayerInfo(final PlayerTask playerTask) {
        if (playerTask == null || playerTask.mSongId == null) {
            return;
        }
        final String songId = playerTask.mSongId;
        final long generation = requestGeneration.incrementAndGet();
        PlayerInfoRequest request = new PlayerInfoRequest(context);
        request.setUseCache(false);
        request.setCallback(new PlayerInfoRequest.RequestCallbackListener() {
            @Override
            public void onSongInfo(PlayerTask task) {
                if (!isCurrentRequest(playerTask, songId, generation)) {
                    return;
                }

                // Missing info, or info for another song, still dispatches SONG_INFO_RECEIVED for the
                // requested id but opens nothing.
                if (task == null || !songId.equals(task.mSongId)) {
                    model.handleEvent(songId, Event.create(Event.PlayerEvent.SONG_INFO_RECEIVED, true), 0, 0);
                    return;
                }

                playerTask.copyData(task);

                // 检查是否有本地下载文件
                if (playerTask.mFilePath == null || playerTask.mFilePath.isEmpty()) {
                    String localPath = MutilScreenConfig.findDownloadedFile(
                            context, playerTask.mSongId, playerTask.mSongName, playerTask.mAlbumName);
                    if (localPath != null) {
                        playerTask.mFilePath = localPath;
                        Log.d("DownloadDebug", "使用本地文件: " + localPath);
                    } else {
                        Log.d("DownloadDebug", "文件未下载，使用在线播放");
                    }

                    model.updateTask(playerTask);

                    // Clears the seek flag before a new source is opened.
                    seeking = false;
                   // A downloaded file found above takes precedence over the stream URL.
                   if(playerTask.mFilePath != null && !playerTask.mFilePath.isEmpty()) {
                       mediaPlayer.openMediaPlayerByUrl(context, playerTask.mFilePath, playerTask.mSongId, playerTask.mSongName, 0, 0);
                   } else {
                       mediaPlayer.openMediaPlayerByUrl(context, playerTask.mPlayUrl, playerTask.mSongId, playerTask.mSongName, 0, 0);
                   }
                } else {
                    // the local file was already opened in startTask
                    model.updateTask(playerTask);
                }
                // Sent only after the task is updated and any source is opened, so listeners see
                // the final file path or URL.
                model.handleEvent(songId, Event.create(Event.PlayerEvent.SONG_INFO_RECEIVED, true), 0, 0);
            }
        });
        request.requestSongInfo(songId);
    }

    public PlayerManager() {

    }

    @Override
    public boolean isPlayRequested() {
        return playRequested;
    }

    @Override
    public boolean replaceTask(PlayerTask event_req) {
        // stop() clears the play request and reports PAUSED for the old task before startTask
        // swaps it out.
        stop();
        return startTask(event_req);
    }

    @Override
    public boolean startTask(PlayerTask task) {
        if(task == null) {
            playRequested = false;
            return false;
        }

        playRequested = true;

        // mediaPlayer is used here without a null check, so init must already have run.
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if(currentTask != null) {
            //delete previous song url
            deleteCachedFiles(currentTask.mPlayUrl);
            currentTask = null;
        }
        CacheUtil.reset();
        currentTask = task;

       // A task that already has a file path plays immediately; when its info arrives,
       // loadPlayerInfo only updates the model and does not reopen the file.
       if(currentTask.mFilePath != null && !currentTask.mFilePath.isEmpty()) {
           seeking = false;
           mediaPlayer.openMediaPlayerByUrl(context, task.mFilePath, task.mSongId, task.mSongName, 0, 0);
       }

        loadPlayerInfo(currentTask);
        return true; //Indicate task is async started
    }


    @Override
    public PlayerTask getCurrentTask() {
        return currentTask;
    }

    @Override
    public void init(Context context) {
        this.context = context;
        mediaPlayer = TVK_MediaPlayerFactory.createMediaPlayer(context);
        msgHandler = new PlayerCoreMsgHandler();
        //注册响应回调
        mediaPlayer.setOnErrorListener(msgHandler);
        mediaPlayer.setOnCompletionListener(msgHandler);
        mediaPlayer.setOnVideoPreparedListener(msgHandler);
        mediaPlayer.setOnInfoListener(msgHandler);
        mediaPlayer.setOnSeekCompleteListener(msgHandler);
        mediaPlayer.setOnVideoPreparingListener(msgHandler);

        model = PlayerModel.getInstance(this.context.getApplicationContext());
    }

    @Override
    public long getBufferedPosition() {
        // Always 0; buffer progress is exposed here only as a percentage through getBufferPercent.
        return 0;
    }

    @Override
    public int getBufferPercent() {
        // This getter and the ones below return 0 or false when no task is set or the player was
        // never created.
        if(currentTask == null) {
            return 0;
        }

        if(mediaPlayer != null) {
            return mediaPlayer.getBufferPercent();
        }

        return 0;
    }

    @Override
    public long getCurrentPostion() {
        if(currentTask == null) {
            return 0;
        }
        if(mediaPlayer != null) {
            return mediaPlayer.getCurrentPostion();
        }

        return 0;
    }

    @Override
    public long getDuration() {
        if(currentTask == null) {
            return 0;
        }

        if(mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }

        return 0;
    }

    @Override
    public boolean isPlaying() {

        if(currentTask == null) {
            return false;
        }

        if(mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }

        return false;
    }

    @Override
    public boolean pause() {
        playRequested = false;
        if(currentTask == null) {
            return false;
        }

        if(mediaPlayer != null) {
            mediaPlayer.pause();
        }

        // Cached files are removed on pause as well as on stop.
        deleteCachedFiles(currentTask.mPlayUrl);
        // Dispatch to event dispatch center
        model.handleEvent(currentTask.mSongId, Event.create(Event.PlayerEvent.PAUSED, true), 0, 0);

        return true;
    }

    @Override
    public int release() {
        // Clears the play request and frees the player even when there is no current task; the
        // return value is always 0.
        playRequested = false;
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }

        if(currentTask == null) {
            return 0;
        }
        deleteCachedFiles(currentTask.mPlayUrl);
        return 0;
    }

    @Override
    public boolean start() {
        playRequested = true;
        if(currentTask == null) {
            return false;
        }

        if(mediaPlayer != null){
            mediaPlayer.start();
        }

        // STARTED is dispatched whenever a task exists, even if no player was created.
        model.handleEvent(currentTask.mSongId, Event.create(Event.PlayerEvent.STARTED, true), 0, 0);

        return true;
    }

    @Override
    public boolean stop() {
        playRequested = false;
        if(currentTask == null) {
            return false;
        }

        if(mediaPlayer != null) {
            // Stopping also reports PAUSED rather than a separate stopped event, so listeners see
            // pause and stop alike.
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
        deleteCachedFiles(currentTask.mPlayUrl);
        model.handleEvent(currentTask.mSongId, Event.create(Event.PlayerEvent.PAUSED, true), 0, 0);
        return true;
    }

    /**
     * Set by seekTo and cleared whenever a new source is opened.
     */
    private boolean seeking = false;
    @Override
    public boolean seekTo(long postionMilsec) {
        if(currentTask == null) {
            return false;
        }
        seeking = true;
        if(mediaPlayer != null) {
            // The cast keeps only the low 32 bits, so positions above Integer.MAX_VALUE ms (about
            // 24.8 days) wrap; completion arrives later through onSeekComplete as SEEK_COMPLETE.
            mediaPlayer.seekTo((int) postionMilsec);
        }

        return true;
    }
}
