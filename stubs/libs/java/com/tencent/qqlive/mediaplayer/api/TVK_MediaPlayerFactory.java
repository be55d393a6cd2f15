// Stand-in for the Tencent TVK media player SDK (com.tencent.qqlive.mediaplayer.api), which no registry serves:
// the factory hands out a TVK_IMediaPlayer that plays for real through android.media.MediaPlayer.
package com.tencent.qqlive.mediaplayer.api;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

public class TVK_MediaPlayerFactory {
    public static TVK_IMediaPlayer createMediaPlayer(Context context) {
        return new SystemMediaPlayer();
    }

    private static class SystemMediaPlayer implements TVK_IMediaPlayer {
        private MediaPlayer player;
        private boolean prepared;
        private int bufferPercent;
        private OnVideoPreparingListener preparingListener;
        private OnVideoPreparedListener preparedListener;
        private OnCompletionListener completionListener;
        private OnErrorListener errorListener;
        private OnInfoListener infoListener;
        private OnSeekCompleteListener seekCompleteListener;

        public void setOnVideoPreparingListener(OnVideoPreparingListener l) { preparingListener = l; }
        public void setOnVideoPreparedListener(OnVideoPreparedListener l) { preparedListener = l; }
        public void setOnCompletionListener(OnCompletionListener l) { completionListener = l; }
        public void setOnErrorListener(OnErrorListener l) { errorListener = l; }
        public void setOnInfoListener(OnInfoListener l) { infoListener = l; }
        public void setOnSeekCompleteListener(OnSeekCompleteListener l) { seekCompleteListener = l; }

        private MediaPlayer player() {
            if (player == null) {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                player.setOnBufferingUpdateListener((mp, percent) -> bufferPercent = percent);
                player.setOnCompletionListener(mp -> { if (completionListener != null) completionListener.onCompletion(this); });
                player.setOnSeekCompleteListener(mp -> { if (seekCompleteListener != null) seekCompleteListener.onSeekComplete(this); });
                player.setOnInfoListener((mp, what, extra) -> infoListener != null && infoListener.onInfo(this, what, extra));
                player.setOnErrorListener((mp, what, extra) -> {
                    prepared = false;
                    return errorListener != null && errorListener.onError(this, 0, what, extra, "", null);
                });
            }
            return player;
        }

        public void openMediaPlayerByUrl(Context context, String url, String vid, String name, long startPositionMilsec, long skipEndMilsec) {
            MediaPlayer mp = player();
            mp.reset();
            prepared = false;
            boolean remote = url != null && (url.startsWith("http://") || url.startsWith("https://"));
            bufferPercent = remote ? 0 : 100;
            try {
                if (remote) {
                    mp.setDataSource(context, Uri.parse(url));
                } else {
                    mp.setDataSource(url);
                }
            } catch (Exception e) {
                if (errorListener != null) errorListener.onError(this, 0, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, String.valueOf(e), null);
                return;
            }
            mp.setOnPreparedListener(p -> {
                prepared = true;
                if (startPositionMilsec > 0) p.seekTo((int) startPositionMilsec);
                if (preparedListener != null) preparedListener.onVideoPrepared(this);
            });
            if (preparingListener != null) preparingListener.onVideoPreparing(this);
            mp.prepareAsync();
        }

        public void start() { if (prepared) player.start(); }
        public void pause() { if (prepared && player.isPlaying()) player.pause(); }
        public void stop() {
            if (prepared) player.stop();
            prepared = false;
        }
        public void release() {
            if (player != null) player.release();
            player = null;
            prepared = false;
        }
        public void seekTo(int positionMilsec) { if (prepared) player.seekTo(positionMilsec); }
        public boolean isPlaying() { return prepared && player.isPlaying(); }
        public int getBufferPercent() { return bufferPercent; }
        public long getCurrentPostion() { return prepared ? player.getCurrentPosition() : 0; }
        public long getDuration() { return prepared ? player.getDuration() : 0; }
    }
}
