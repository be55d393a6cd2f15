/*
 * Shows a splash layout for 1.5 seconds, then starts MainActivity and closes itself.
 */
package com.britenia.zanplayer.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evlario.android.R;

/**
 * Splash shown on every start after the guide has been seen; goes on to MainActivity.
 */
public class FlickerActivity extends BaseActivity {
    private static final long SPLASH_MILLIS = 1500;

    /**
     * Created with the activity on the main thread, so openMain runs on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable openMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(FlickerActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flicker);
        handler.postDelayed(openMain, SPLASH_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending run means leaving the splash early does not open MainActivity
        // later.
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
