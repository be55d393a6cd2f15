package com.britenia.zanplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.britenia.zanplayer.api.Urls;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, while the network threads answer; at most 20 s. */
public final class StubWait {
    private StubWait() {
    }

    public static boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the click while a Wi-Fi login page answers every request with its own HTML (the stand-in's /help/ pages). */
    public static void behindLoginPage(Runnable click) {
        String baseUrl = Urls.baseUrl;
        Urls.baseUrl = baseUrl + "/help";
        try {
            click.run();
        } finally {
            Urls.baseUrl = baseUrl;
        }
    }
}
