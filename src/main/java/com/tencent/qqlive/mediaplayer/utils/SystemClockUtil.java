/*
 * Measures elapsed uptime from a movable base: getTimeInMs returns uptime minus mBaseTime, so
 * right after refreshTimeInMs(500) it reads about -500 and reaches 0 half a second later.
 */
package com.tencent.qqlive.mediaplayer.utils;

import android.os.SystemClock;

import java.util.concurrent.locks.ReentrantLock;

public class SystemClockUtil {

	private long mBaseTime;
	ReentrantLock lock = new ReentrantLock();

	public void addTimeInMs(long timeInMs) {
		mBaseTime += timeInMs;
	}

	public long getTimeInMs() {
		long nRet = 0;
		lock.lock();
		nRet = SystemClock.uptimeMillis() - mBaseTime;
		lock.unlock();
		return nRet;
	}

	public void reStart() {
		mBaseTime = SystemClock.uptimeMillis();
	}

	public void refreshTimeInMs(long startTime) {
		lock.lock();
		mBaseTime = SystemClock.uptimeMillis() + startTime;
		lock.unlock();
	}
}
