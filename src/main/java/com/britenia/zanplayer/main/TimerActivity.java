/*
 * Lets the user pick a sleep timer: none, 10, 20, 30, 60 or 90 minutes, or a custom length from a
 * dialog. Each choice starts the sleep timer on the shared PlayerModel with its minutes. It then
 * stores the matching type code and marks the item selected. The screen first selects the item for
 * the type PlayerModel already holds. A separate toggle flips a stop setting that is saved through
 * PreferenceTool.
 */
package com.britenia.zanplayer.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.evlario.android.R;
import com.britenia.zanplayer.bus.LiveDataBus;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.PreferenceTool;
import com.britenia.zanplayer.view.TimerItemView;
import com.britenia.zanplayer.widget.TimerCustomDialog;

/**
 * 定时关闭页面
 */
public class TimerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Mirrors the saved stop setting: loaded in initViews, flipped and saved again on each toggle
     * click.
     */
    private boolean stopSettingEnabled = false;

    // Timer type constants
    private final int typeNone = 0;
    /**
     * These codes are stored with PlayerModel.setTimerType and compared with getTimerType in
     * updateSelection, so they must match the values PlayerModel keeps.
     */
    private final int type10Min = 1;
    private final int type20Min = 2;
    private final int type30Min = 3;
    private final int type60Min = 4;
    private final int type90Min = 5;
    private final int typeCustom = 6;
    // Custom dialog
    private TimerCustomDialog customDialog;

    /**
     * Checked for null before every use, so without a model the items still select but no timer
     * starts.
     */
    PlayerModel playerModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        if(findViewById(R.id.ll_base) != null){
            findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(this),0,0);
        }
        initViews();

        // Update selection based on player model state
        playerModel = PlayerModel.getInstance(this);
        if (playerModel != null) {
            // Restores the highlighted item from the timer type the player already holds.
            updateSelection(playerModel.getTimerType());
        } else {
            // No model means the "none" item is shown as selected.
            updateSelection(0);
        }

        LiveDataBus.getInstance().getChannel("timer",Long.class).observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long aLong) {

            }
        });
    }

    @NonNull
    private void initViews() {
        TextView title = (TextView) findViewById(R.id.textview_title);
        title.setText(R.string.title_timer_stop);

        findViewById(R.id.btn_back).setOnClickListener(this);

        // These view fields are declared further down the class, which Java allows for instance
        // fields.
        timerTipView = (TextView) findViewById(R.id.timerTip);

        noneItem = (TimerItemView) findViewById(R.id.item_none);
        item10Min = (TimerItemView) findViewById(R.id.item_10min);
        item20Min = (TimerItemView) findViewById(R.id.item_20min);
        item30Min = (TimerItemView) findViewById(R.id.item_30min);
        item60Min = (TimerItemView) findViewById(R.id.item_60min);
        item90Min = (TimerItemView) findViewById(R.id.item_90min);
        itemCustom = (TimerItemView) findViewById(R.id.item_custom);
        stopSettingView = findViewById(R.id.btn_stop_setting);
        noneItem.setOnClickListener(this);
        item10Min.setOnClickListener(this);
        item20Min.setOnClickListener(this);
        item30Min.setOnClickListener(this);
        item60Min.setOnClickListener(this);
        item90Min.setOnClickListener(this);
        itemCustom.setOnClickListener(this);
        stopSettingView.setOnClickListener(this);

        // 设置自定义对话框监听器
        customDialog = new TimerCustomDialog(this);
        customDialog.setDialogListener(new TimerCustomDialog.DialogListener() {
            @Override
            public void onTimeSelected(int minutes) {
                // A custom choice starts the timer with the dialog's minutes and then records
                // typeCustom, in the same order as the preset clicks.
                setTimerMinutes(minutes);
                applyTimer(typeCustom);
            }
        });

        stopSettingEnabled = PreferenceTool.getStopSetting(this);
        // The toggle's selected state shows the saved value as soon as the screen opens.
        stopSettingView.setSelected(stopSettingEnabled);
    }

    private TextView timerTipView;
    private TimerItemView noneItem;
    private TimerItemView item10Min;
    private TimerItemView item20Min;
    private TimerItemView item30Min;
    private TimerItemView item60Min;
    private TimerItemView item90Min;
    private TimerItemView itemCustom;
    private View stopSettingView;

    /**
     * Update UI selection based on timer type
     */
    private void updateSelection(int type) {
        // Only the matching item gets select(); a value outside 0 to 6, such as 7, selects
        // nothing.
        if (type == typeNone) {
            noneItem.select();
        } else if (type == type10Min) {
            item10Min.select();
        } else if (type == type20Min) {
            item20Min.select();
        } else if (type == type30Min) {
            item30Min.select();
        } else if (type == type60Min) {
            item60Min.select();
        } else if (type == type90Min) {
            item90Min.select();
        } else if (type == typeCustom) {
            itemCustom.select();
        }
    }

    /**
     * Apply timer setting to PlayerModel
     */
    private void applyTimer(int timerType) {
        // Update PlayerModel if available
        if(playerModel != null){
            // The type code is stored separately from the minutes, so a custom 45-minute timer is
            // stored only as typeCustom.
            playerModel.setTimerType(timerType);
        }
        // The UI is updated even when no model exists.
        updateSelection(timerType);
    }

    /**
     * Show custom timer dialog
     */
    private void showCustomDialog() {

            // Nothing changes until the dialog reports a time through onTimeSelected.
            customDialog.show();

    }

    /**
     * Set timer duration for sleep timer
     */
    private void setTimerMinutes(int minutes) {
        if (playerModel != null) {
            // Choosing "none" passes 0 minutes here.
            playerModel.startSleepTimer(minutes);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            // Back returns early, so no other branch runs.
            return;
        }

        if (v.getId() == R.id.btn_stop_setting){
            stopSettingEnabled = !stopSettingEnabled;
            stopSettingView.setSelected(stopSettingEnabled);
            // The toggle is saved at once; the preset and custom checks below do not match this
            // id, so the click ends here.
            PreferenceTool.setStopSetting(this,stopSettingEnabled);
        }

        // 处理预设选项点击
        boolean isPresetClick = v.getId() == R.id.item_none || v.getId() == R.id.item_10min ||
                               v.getId() == R.id.item_20min || v.getId() == R.id.item_30min ||
                               v.getId() == R.id.item_60min || v.getId() == R.id.item_90min;

        // The minutes are started before the type is stored. Tapping 30 minutes calls
        // startSleepTimer(30), then setTimerType(3), then selects item30Min.
        if (isPresetClick) {
            switch (v.getId()) {
                case R.id.item_none:
                    setTimerMinutes(0);
                    applyTimer(typeNone);
                    break;
                case R.id.item_10min:
                    setTimerMinutes(10);
                    applyTimer(type10Min);
                    break;
                case R.id.item_20min:
                    setTimerMinutes(20);
                    applyTimer(type20Min);
                    break;
                case R.id.item_30min:
                    setTimerMinutes(30);
                    applyTimer(type30Min);
                    break;
                case R.id.item_60min:
                    setTimerMinutes(60);
                    applyTimer(type60Min);
                    break;
                case R.id.item_90min:
                    setTimerMinutes(90);
                    applyTimer(type90Min);
                    break;
            }
        } else if (v.getId() == R.id.item_custom) {
            // A custom click only opens the dialog; the timer and type change later in its
            // listener.
            showCustomDialog();
        }
    }
}
