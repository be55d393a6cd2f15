package com.britenia.zanplayer.business.player;

import android.content.Context;

/**
 * Playback control for one current PlayerTask. Positions and durations are in milliseconds.
 */
interface IPlayerManager {
    boolean startTask(PlayerTask task);

    PlayerTask getCurrentTask();

    /**
     * In PlayerManager this is true from start or startTask until pause, stop or release.
     */
    boolean isPlayRequested();

    void init(Context context);

    /**
     * 获取缓冲位置进度(ms)
     * @return
     */
    long getBufferedPosition();

    /**
     * 获取缓冲百分比
     * @return
     */
    int getBufferPercent();

    /**
     * 获取当前进度(ms)
     * @return
     */
    long getCurrentPostion();

    /**
     * 获取总长度(ms)
     * @return
     */
    long getDuration();

    /**
     * 是否播放中
     * @return
     */
    boolean isPlaying();

    /**
     * 暂停
     * @return
     */
    boolean pause();

    /**
     * 释放资源
     * @return
     */
    int release();

    /**
     * 恢复播放
     * @return
     */
    boolean start();

    /**
     * 停止
     * @return
     */
    boolean stop();

    /**
     * 进度设置
     * @param postionMilsec
     * @return
     */
    boolean seekTo(long postionMilsec);

    /**
     * 中断当前的播放任务，重新设置一个播放任务。
     * @param event_req
     * @return
     */
    boolean replaceTask(PlayerTask event_req);
}
