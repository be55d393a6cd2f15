/*
 * Callback that receives an Event and returns a boolean result for it.
 */
package com.britenia.zanplayer.member.player.event;

public interface IEventListener {
	boolean handleEvent(Event event);
}
