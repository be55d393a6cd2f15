/*
 * Turns Bluetooth disconnects, headphone unplugging and media-button broadcasts into listener
 * calls, always by posting a message to a static Handler. Hook presses are counted instead of
 * acted on at once. The first press schedules a one-second TimerTask, and that task maps the count
 * to single click, next or previous. The press count and the listener are static and shared across
 * receiver instances, and the class object's lock guards the count between the broadcast thread
 * and the timer thread.
 */
package com.britenia.zanplayer.business.player;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

public class HeadsetButtonReceiver extends BroadcastReceiver {

    public static final String TAG = "HeadsetButtonReceiver";

    /**
     * Static, so the listener set through any instance is the one the static handler calls; with
     * none set, the call throws and the handler's catch prints the trace.
     */
    private  static onHeadsetListener listener;
    /**
     * Each receiver instance owns its own Timer, used for the one-second click window.
     */
    private Timer timer = new Timer();

    public void setListener(onHeadsetListener listener) {
        this.listener = listener;
    }

    public interface onHeadsetListener{
        void onNext();
        void onSingleClick();
        void onPrevious();
        void onPause();
        void onPlay();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED
                .equals(action)) {
            // A missing extra defaults to STATE_DISCONNECTED, so it pauses too.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                    BluetoothAdapter.STATE_DISCONNECTED);
            if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                handler.sendEmptyMessage(MSG_PAUSE);
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Unplugging (state 0) pauses and plugging in (state 1) does nothing; the default 2 is
            // never returned here because the extra's presence is checked first.
            if (intent.hasExtra("state")){
                if (intent.getIntExtra("state", 2) == 0){
                    // 耳机拔出
                    handler.sendEmptyMessage(MSG_PAUSE);
                }else if (intent.getIntExtra("state", 2) == 1){
                    // 耳机插入进来
                }
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                return;
            }

            // Only key release is handled, so one press, which delivers a down and an up event,
            // yields one action.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return;
            }

            int key_code = event.getKeyCode();
            if (key_code == KeyEvent.KEYCODE_HEADSETHOOK) {
                // handle headset key event here
                int count;
                // Locked on the class because clickCount is static and is also read and reset by
                // the timer thread.
                synchronized (HeadsetButtonReceiver.class) {
                    count = ++clickCount;
                }
                // Only the first press in a window schedules the task; later presses within the
                // next second just raise the count.
                if (count == 1){
                    HeadsetTimerTask headsetTimerTask = new HeadsetTimerTask();
                    timer.schedule(headsetTimerTask, 1000);
                }
            } else if(key_code == KeyEvent.KEYCODE_MEDIA_NEXT){
                handler.sendEmptyMessage(MSG_NEXT);
            }else if(key_code == KeyEvent.KEYCODE_MEDIA_PREVIOUS){
                handler.sendEmptyMessage(MSG_PREVIOUS);
            }else if(key_code == KeyEvent.KEYCODE_MEDIA_PAUSE){
                handler.sendEmptyMessage(MSG_PAUSE);
            }else if(key_code == KeyEvent.KEYCODE_MEDIA_PLAY){
                handler.sendEmptyMessage(MSG_PLAY);
            }
        }
    }


    static final int MSG_SINGLE_CLICK = 1;
    static final int MSG_NEXT = 2;
    static final int MSG_PREVIOUS = 3;
    static final int MSG_PAUSE = 4;
    static final int MSG_PLAY = 5;
    /**
     * Hook presses counted since the last timer task ran; guarded by the class lock.
     */
    private static int clickCount = 0;


    /**
     * Every action passes through this handler before reaching the listener, so results from the
     * timer thread and from broadcasts reach the listener the same way; exceptions thrown by the
     * listener are caught and printed.
     */
    static Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            try {
                if(msg.what == MSG_SINGLE_CLICK){
                    listener.onSingleClick();
                } else if(msg.what == MSG_NEXT){
                    listener.onNext();
                } else if(msg.what == MSG_PREVIOUS){
                    listener.onPrevious();
                }else if(msg.what == MSG_PAUSE){
                    listener.onPause();
                }else if(msg.what == MSG_PLAY){
                    listener.onPlay();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs one second after the first hook press and turns the count into a single action: 1 gives
     * a single click, 2 gives next, and 3 or more gives previous. For example, three presses
     * within that second send MSG_PREVIOUS.
     */
    class HeadsetTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                int count;
                // Reading and resetting under the lock means a press arriving afterwards starts a
                // fresh window with count 1 and schedules its own task.
                synchronized (HeadsetButtonReceiver.class) {
                    count = clickCount;
                    clickCount = 0;
                }
                if(count == 1){
                    handler.sendEmptyMessage(MSG_SINGLE_CLICK);
                } else if(count == 2){
                    handler.sendEmptyMessage(MSG_NEXT);
                } else if(count >=3){
                    handler.sendEmptyMessage(MSG_PREVIOUS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
