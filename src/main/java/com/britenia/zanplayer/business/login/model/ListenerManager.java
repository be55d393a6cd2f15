/*
 * Keeps a duplicate-free list of ILoginListener objects and calls them synchronously on the
 * caller's thread. Every access locks the list itself. dispatch iterates over a copy, so a
 * listener that adds or removes listeners inside onEvent does not disturb the current loop; the
 * change applies from the next dispatch.
 */
package com.britenia.zanplayer.business.login.model;

import java.util.Iterator;
import java.util.LinkedList;

class ListenerManager {
    
    private LinkedList<ILoginListener> listeners = new LinkedList<ILoginListener>();
    
    /**
     * Returns false if an equal listener is already present. A null listener is ignored, yet still
     * reports true.
     */
    public boolean addListener(ILoginListener l) {
        if (l != null) {
            synchronized (listeners) {
                final Iterator<ILoginListener> iter = listeners.iterator();
                while (iter.hasNext()) {
                    ILoginListener listener = iter.next();
                    if (listener.equals(l))
                        return false;
                }
                listeners.add(l);
            }
        }
        return true;
    }
    
    /** 通知事件 */
    public void notifyEvent(int eventId) {
        // Uses -1 as the sub-event and null as the payload.
        dispatch(eventId, -1, null);
    }
    
    /** 通知事件 */
    public void notifyEvent(int eventId, int subEventId) {
        dispatch(eventId, subEventId, null);
    }
    
    /** 通知事件 */
    public void dispatch(int eventId, int subEventId, Object event) {
        // Listeners run while the lock is held. Another thread that adds or removes a listener
        // waits until every onEvent call has returned.
        synchronized (listeners) {
            for (ILoginListener listener : new LinkedList<ILoginListener>(listeners)) {
                if (listener != null) {
                    listener.onEvent(eventId, subEventId, event);
                }
            }
        }
    }
    
    /** 移除监听者 */
    public synchronized boolean removeListener(ILoginListener l) {
        if (l == null)
            return false;
        
        // Removes the first equal entry, located by counting its position. Because addListener
        // rejects duplicates, at most one entry can match.
        synchronized (listeners) {
            final Iterator<ILoginListener> iter = listeners.iterator();
            int index = 0;
            while (iter.hasNext()) {
                ILoginListener listener = iter.next();
                if (listener.equals(l))
                {
                    listeners.remove(index);
                    return true;
                }
                index++;
            }
        }
        return false;
    }
}
