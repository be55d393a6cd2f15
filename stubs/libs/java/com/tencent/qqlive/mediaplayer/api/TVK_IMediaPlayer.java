// Stand-in for the Tencent TVK media player SDK (com.tencent.qqlive.mediaplayer.api), which no registry serves:
// the player interface with the members and listeners the app calls.
package com.tencent.qqlive.mediaplayer.api;

import android.content.Context;

public interface TVK_IMediaPlayer {
    interface OnVideoPreparingListener { void onVideoPreparing(TVK_IMediaPlayer mpImpl); }
    interface OnVideoPreparedListener { void onVideoPrepared(TVK_IMediaPlayer mpImpl); }
    interface OnCompletionListener { void onCompletion(TVK_IMediaPlayer mpImpl); }
    interface OnErrorListener { boolean onError(TVK_IMediaPlayer mpImpl, int model, int what, int extra, String detailInfo, Object info); }
    interface OnInfoListener { boolean onInfo(TVK_IMediaPlayer mpImpl, int what, Object extra); }
    interface OnSeekCompleteListener { void onSeekComplete(TVK_IMediaPlayer mpImpl); }

    void setOnVideoPreparingListener(OnVideoPreparingListener l);
    void setOnVideoPreparedListener(OnVideoPreparedListener l);
    void setOnCompletionListener(OnCompletionListener l);
    void setOnErrorListener(OnErrorListener l);
    void setOnInfoListener(OnInfoListener l);
    void setOnSeekCompleteListener(OnSeekCompleteListener l);

    /** Opens a local path or an http(s) URL and starts preparing it; startPositionMilsec > 0 seeks there once prepared. */
    void openMediaPlayerByUrl(Context context, String url, String vid, String name, long startPositionMilsec, long skipEndMilsec);
    void start();
    void pause();
    void stop();
    void release();
    void seekTo(int positionMilsec);
    boolean isPlaying();
    int getBufferPercent();
    long getCurrentPostion();
    long getDuration();
}
