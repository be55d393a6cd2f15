package com.britenia.zanplayer.main;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evlario.android.R;

/**
 * Common base of the app's activities. Binds the title bar (textview_title, btn_back) of the
 * content as soon as it is set, so subclasses may call setContentView before or after
 * super.onCreate. Layouts without a title bar are left alone.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context mContext = this;
    private TextView titleView;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        titleView = (TextView) findViewById(R.id.textview_title);
        View back = findViewById(R.id.btn_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void setTitleText(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setTitleText(title == null ? null : title.toString());
    }
}
