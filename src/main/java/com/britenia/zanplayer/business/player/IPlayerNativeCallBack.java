/*
 * Callback for native player events, given by integer type and player id.
 */
package com.britenia.zanplayer.business.player;

public interface IPlayerNativeCallBack {
    public void onNativeEvent(int eventType, int player_id, long
            extra1, long extra2);
}
