/*
 * Dialog asking for a custom number of minutes. The confirm button reads and parses the input,
 * passes the number to the registered listener and dismisses the dialog; the text in onClick
 * covers empty and unreadable input.
 */
package com.britenia.zanplayer.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.evlario.android.R;

public class TimerCustomDialog extends Dialog implements View.OnClickListener {

    public interface DialogListener {
        void onTimeSelected(int minute);
    }

    private View confirmButton;
    private EditText customTimeInput;
    private DialogListener listener;

    public TimerCustomDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    private void initView() {
        Window dlgWin = getWindow();
        // Android requires window features to be requested before content is set, so this must
        // precede setContentView.
        dlgWin.requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_timer_custom);
        WindowManager.LayoutParams windowParams = dlgWin.getAttributes();
        // Widens the dialog to the screen width; the change takes effect once the attributes are
        // written back.
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dlgWin.setAttributes(windowParams);
        confirmButton = findViewById(R.id.btn_done);
        customTimeInput = (EditText)findViewById(R.id.custom_time_et);
        confirmButton.setOnClickListener(this);
    }

    public void setDialogListener(DialogListener dialogListener) {
        listener = dialogListener;
    }

    @Override
    public void onClick(View v) {
        // Empty input reports 0 minutes. Text parseInt cannot read, including values beyond int
        // range, leaves the dialog open without calling the listener.
        String minuteString = customTimeInput.getText().toString();
        int minuteInt = 0;
        if (!TextUtils.isEmpty(minuteString)) {
            try {
                minuteInt = Integer.parseInt(minuteString);
            } catch (NumberFormatException e) {
                return;
            }
        }
        // Without a listener, the dialog still closes and the value is discarded.
        if (listener != null) {
            listener.onTimeSelected(minuteInt);
        }
        dismiss();
    }
}
