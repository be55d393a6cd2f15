/*
 * Callback that receives a player event for a task with two numeric extras.
 */
package com.britenia.zanplayer.business.player;

import com.britenia.zanplayer.member.player.event.Event;

public interface IPlayerModelListener {
    public void onPlayerEvent(PlayerTask task, Event event, long
            extra1, long extra2);
}
