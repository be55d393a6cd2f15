/*
 * Uncaught-exception handler that only prints the stack trace.
 */
package com.britenia.zanplayer.base;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
    }
}
