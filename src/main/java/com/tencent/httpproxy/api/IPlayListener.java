/*
 * Callback contract for a player engine: once set on an IPlayManager it is told of play errors,
 * progress and per-clip download and connection results, and is asked back for the current clip
 * number, buffered length and position.
 */
package com.tencent.httpproxy.api;

public interface IPlayListener {

    public void onPlayError(int platError);

    public void onPlayInfoError(int errorType, int errorCode);

    /**
     * 
     * @return 当前播放片段
     */
    public int getCurrentPlayClipNo();

    /**
     * 
     * @return 视频可播时长
     */
    public long getPlayerBufferLength();

    /**
     * 当前播放进度
     * 
     * @param currentTime
     *            当前播放时刻
     * @param totalTime
     *            总播放时刻
     */
    public void onPlayProgress(long currentTime, long totalTime);

    public long getCurrentPosition();

    /**
     * 片段下载完成
     */
    public void onCurrentPlayClipDownLoadFinish(int clipNo, int errorCode);

    /**
     * 连接服务器成功
     */
    public void onCurrentPlayClipConnectSuccess(int clipNo);

    /**
     * 连接服务器失败
     */
    public void onCurrentPlayClipConnectFailed(int clipNo);

}
