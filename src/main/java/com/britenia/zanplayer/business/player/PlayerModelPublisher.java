/*
 * Passes player events on to a list of registered listeners. Registration and removal lock the
 * list, and each event goes to a snapshot copied under that lock, so a listener can add or remove
 * listeners from its own callback without disturbing the loop.
 */
package com.britenia.zanplayer.business.player;

import com.britenia.zanplayer.member.player.event.Event;

import java.util.ArrayList;
import java.util.LinkedList;

public class PlayerModelPublisher implements IPlayerModelListener {
    LinkedList<IPlayerModelListener> listeners = new LinkedList<>();

    @Override
    public void onPlayerEvent(PlayerTask task, Event event, long extra1, long extra2) {
        // 拷贝一份列表再通知，避免遍历过程中有人改了监听器列表
        ArrayList<IPlayerModelListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (IPlayerModelListener listener : snapshot) {
            listener.onPlayerEvent(task, event, extra1, extra2);
        }
    }

    /**
     * Duplicates are found with equals, so a listener equal to one already present is not added
     * again; null is ignored.
     */
    public void addListener(IPlayerModelListener newListener) {
        if (newListener == null) return;
        synchronized (listeners) {
            // 防止重复添加同一个监听器
            for (IPlayerModelListener listener : listeners) {
                if (listener.equals(newListener)) return;
            }
            listeners.add(newListener);
        }
    }

    /**
     * Removes only the first equal listener, by the position counted during the scan.
     */
    public void removeListener(IPlayerModelListener oldListener) {
        if (oldListener == null) return;
        synchronized (listeners) {
            int index = 0;
            for (IPlayerModelListener listener : listeners) {
                if (listener.equals(oldListener)) {
                    listeners.remove(index);
                    return;  // 删完直接退出
                }
                index++;
            }
        }
    }
}
