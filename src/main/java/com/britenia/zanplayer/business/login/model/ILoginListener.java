package com.britenia.zanplayer.business.login.model;

/**
 * Login 事件监听器
 *
 */
public interface ILoginListener {
    
    /**
     * 回调事件
     * 
     * @param eventId 事件 id
     * @param subEventId 子事件 id
     * @param event 事件携带的数据
     */
    void onEvent(int eventId, int subEventId, Object event);
}
