/*
 * Registers listeners and delivers events, either from a given publisher or dispatched directly.
 */
package com.britenia.zanplayer.member.player.event;

public interface IEventProxy {
	void addListener(IEventListener listener);
	void removeListener(IEventListener listener);

	boolean publish(IEventPublisher publisher, Event event);

	boolean dispatch(Event event);
}
