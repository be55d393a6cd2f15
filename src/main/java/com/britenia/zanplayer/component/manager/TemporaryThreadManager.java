/*
 * Gives the whole process one executor for short jobs, through a singleton built when the class
 * loads.
 */
package com.britenia.zanplayer.component.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared pool for short background jobs. */
public class TemporaryThreadManager {
    private static final TemporaryThreadManager INSTANCE = new TemporaryThreadManager();
    /**
     * A cached pool starts threads as needed, with no upper limit, and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static TemporaryThreadManager getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
