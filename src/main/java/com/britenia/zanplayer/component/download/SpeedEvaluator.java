/*
 * Estimates transfer speed in bytes per second from a growing byte total, smoothing samples taken
 * at least one second apart.
 */
package com.britenia.zanplayer.component.download;

import android.text.format.Time;

public class SpeedEvaluator {
    public static final long REFRESH_INTERVAL_MS = 1000;

    private double speed;
    private long totalBytes;
    private long lastTotalBytes;
    private long lastTime = 0;

    public static long now() {
        Time temp = new Time();
        temp.setToNow();
        return temp.toMillis(false);
    }

    public void reset() {
        lastTotalBytes = 0;
        totalBytes = 0;
        lastTime = now();
        speed = 0;
    }

    /**
     * Returns 0 until reset sets a start time. Within a second of the last sample, the previous
     * speed is returned. After that, the new rate is blended 70/30 with the old one: an old speed
     * of 100000 and 200000 bytes in 1000 ms give 130000. A falling total is clamped to 0.
     */
    public double update(long totalUploadBytes) {
        if (lastTime == 0) {
            return 0;
        }
        speed = Math.max(speed, 0);
        totalBytes = totalUploadBytes;

        long now = now();
        if (now - lastTime < REFRESH_INTERVAL_MS) {
            return speed;
        }
        double speddCur = (totalBytes - lastTotalBytes) * 1000.0 / (now - lastTime);
        lastTime = now;
        lastTotalBytes = totalBytes;

        speed = speed * 0.7 + speddCur * 0.3;
        speed = Math.max(speed, 0);
        return speed;
    }
}
