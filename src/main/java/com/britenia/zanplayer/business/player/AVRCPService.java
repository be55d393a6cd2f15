/*
 * Connects a MediaBrowser to the Bluetooth stack's AVRCP controller browser service. Once the
 * service hands back a session token, it wraps that token in a MediaController, whose transport
 * controls carry play, pause, previous and next commands. connectBrowser drops any earlier browser
 * before it builds and connects a new one. The shared connection callback drives the retry
 * counter: a failure reconnects, while a connection or a suspension resets the count. The
 * constructor's context is used for both the browser and the controller.
 */
package com.britenia.zanplayer.business.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

public class AVRCPService {
    public static final String TAG = AVRCPService.class.getSimpleName();
    /**
     * Command codes accepted by sendCommand; each one maps to exactly one TransportControls call.
     */
    private final int CMD_PLAY = 0x01;
    private final int CMD_PAUSE = 0x02;
    private final int CMD_PREVIOUS = 0x03;
    private final int CMD_NEXT = 0x04;
    private static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";
    private static final String BROWSER_SERVICE_CLASS =
    "com.android.bluetooth.avrcpcontroller.BluetoothMediaBrowserService";

    private MediaBrowser browser = null;
    private MediaController controller = null;
    /**
     * Counts connection attempts since the last successful connect or suspension; connectBrowser
     * increments it and the callback reads and resets it.
     */
    private int retryCount = 0;
    private Context context;

    public AVRCPService(Context context){
        this.context = context;
    }

    @SuppressLint("NewApi")
    private MediaBrowser.ConnectionCallback connectionCallback = new MediaBrowser.ConnectionCallback() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onConnected() {
            Log.d(TAG, "onConnected: session token " + browser.getSessionToken());
            // A connection without a token leaves controller and retryCount as they were, so
            // sendCommand keeps reporting the session as not ready if no controller was built
            // before.
            if (browser.getSessionToken() == null) {
                Log.d(TAG, "onConnected: no session token");
                return;
            }
            controller = new MediaController(context, browser.getSessionToken());
            retryCount =0;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onConnectionFailed() {
            Log.d(TAG, "onConnectionFailed");
            // Reconnects while the count is at most 100; because each connectBrowser call
            // increments it, a run of failures stops after the 101st attempt.
            if(retryCount <= 100){
                connectBrowser();
            }
        }

        @Override
        public void onConnectionSuspended() {
            Log.d(TAG, "onConnectionSuspended");
            retryCount =0;
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean sendCommand(int cmd) {
        Log.d(TAG, "BtMusicPlayCtrlCmd is cmd = " + cmd);
        // Returns false without sending when no controller exists yet; an unrecognised code
        // matches no case, sends nothing, and still returns true.
        if(controller != null&&controller.getTransportControls()!= null){
            MediaController.TransportControls mediaCommand = controller.getTransportControls();
                switch (cmd) {
                    case CMD_PLAY:
                        mediaCommand.play();
                        break;
                    case CMD_PAUSE:
                        mediaCommand.pause();
                        break;
                    case CMD_PREVIOUS:
                        mediaCommand.skipToPrevious();
                        break;
                    case CMD_NEXT:
                        mediaCommand.skipToNext();
                        break;
                }
            return true;
        }else{
            Log.d(TAG,"mediaSession is not ready");
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void disconnectBrowser() {
        if (browser!= null){
          browser.disconnect();
          browser = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void connectBrowser() {
        if (browser!= null){
            disconnectBrowser();
        }
        browser = new MediaBrowser(context,
                new ComponentName(BLUETOOTH_PACKAGE, BROWSER_SERVICE_CLASS),
                connectionCallback, null);
        browser.connect();
        // Counted after connect() is issued, so the failure callback sees this attempt's number,
        // for example 1 after the first try.
        retryCount++;
    }
}
