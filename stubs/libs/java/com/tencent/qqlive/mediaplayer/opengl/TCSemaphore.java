// Stand-in for the Tencent TVK media player SDK (com.tencent.qqlive.mediaplayer.opengl): a counting semaphore.
package com.tencent.qqlive.mediaplayer.opengl;

import java.util.concurrent.Semaphore;

public class TCSemaphore {
    private final Semaphore semaphore;

    public TCSemaphore(int permits) {
        semaphore = new Semaphore(permits);
    }

    public void sem_acquire() {
        semaphore.acquireUninterruptibly();
    }

    public void sem_realse() {
        semaphore.release();
    }
}
