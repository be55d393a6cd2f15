/*
 * Player engine contract in which every operation but setPlayListener takes a clip number, from
 * preparing a clip as MP4 and building its play URL to reading offsets and error codes and
 * stopping it.
 */
package com.tencent.httpproxy.api;

/**
 * 播放引擎接口
 */
public interface IPlayManager {

    /**
     * 设置播放监听器
     */
    public void setPlayListener(IPlayListener listener);

    /**
     * 
     * @return 当前播放偏移量
     */
    public long getCurrentOffset(int clipNo);

    public long getTotalOffset(int clipNo);

    public void prepareMP4(int clipNo);

    public int getErrorCode(int clipNo);

    /**
     * 
     * @return url地址
     */
    public String buildPlayURLMP4(int clipNo, boolean needFree);

    /**
     * 
     * @return 是否是本地视频
     */
    public boolean isLocalVideo(int clipNo);

    public void stopPlay(int clipNo);

}
