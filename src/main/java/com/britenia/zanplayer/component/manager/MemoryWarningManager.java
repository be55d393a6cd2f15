/*
 * Keeps a process-wide set of memory-warning listeners, held only through weak references, and
 * notifies them from a background task. Dispatch, add and remove all synchronize on the single
 * instance, so a dispatch never walks the set while it is changing. A listener that nothing else
 * keeps strongly reachable can be collected, and it then simply stops being called.
 */
package com.britenia.zanplayer.component.manager;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MemoryWarningManager {

    private static MemoryWarningManager instance;

    /**
     * Each reference created in addListener is registered with this queue, so references whose
     * listeners were collected land here, and addListener drains them.
     */
    protected ReferenceQueue<IMemoryWarningListener> referenceQueue = null;
    protected ConcurrentLinkedQueue<WeakReference<IMemoryWarningListener>> listeners = null;

    private MemoryWarningManager() {
        referenceQueue = new ReferenceQueue<IMemoryWarningListener>();
        listeners = new ConcurrentLinkedQueue<WeakReference<IMemoryWarningListener>>();
    }

    public synchronized static MemoryWarningManager getInstance() {
        if (instance == null) {
            instance = new MemoryWarningManager();
        }

        return instance;
    }

    /**
     * Callbacks run on the task rather than the caller's thread, each while holding the lock on
     * instance, so a listener that blocks also delays addListener and removeListener.
     */
    public void dispatchMemoryWarning() {
        TemporaryThreadManager.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                synchronized (instance) {
                    for (WeakReference<IMemoryWarningListener> weak : listeners) {
                        // get returns null once the listener was collected; such entries are
                        // skipped here and purged on a later addListener.
                        IMemoryWarningListener listener = weak.get();
                        if (listener != null) {
                            listener.onMemoryWarning();
                        }
                    }
                }
            }
        });
    }

    public void addListener(IMemoryWarningListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (instance) {
            // drop references whose listeners have been collected
            Reference<? extends IMemoryWarningListener> released;
            while ((released = referenceQueue.poll()) != null) {
                listeners.remove(released);
            }

            // Duplicates are detected by identity, so adding the same object twice keeps one
            // entry, while an equal but distinct object gets its own.
            for (WeakReference<IMemoryWarningListener> weak : listeners) {
                if (weak.get() == listener) {
                    return;
                }
            }

            WeakReference<IMemoryWarningListener> weak = new WeakReference<IMemoryWarningListener>(listener, referenceQueue);
            listeners.add(weak);
        }
    }

    /**
     * Removes at most the first entry for this object; references already cleared are left for
     * addListener to purge.
     */
    public void removeListener(IMemoryWarningListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (instance) {
            for (WeakReference<IMemoryWarningListener> weak : listeners) {
                if (weak.get() == listener) {
                    listeners.remove(weak);
                    return;
                }
            }
        }
    }

    public interface IMemoryWarningListener {

        void onMemoryWarning();
    }
}
