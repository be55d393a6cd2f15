/*
 * An event listener that is also handed the proxy it may publish through.
 */
package com.britenia.zanplayer.member.player.event;

public interface IEventPublisher extends IEventListener {
    public void setEventProxy(IEventProxy eventProxy);
}
