package com.britenia.zanplayer.business.homepage.singer;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/** Lays an adapter's rows into a LinearLayout inside the page's ScrollView and measures the result. */
final class HomeDetailRows {
    private HomeDetailRows() {
    }

    /** Returns the measured height of the filled layout. */
    static int fill(LinearLayout rows, BaseAdapter adapter) {
        rows.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.addView(adapter.getView(i, null, rows));
        }
        int width = rows.getWidth() > 0 ? rows.getWidth() : rows.getResources().getDisplayMetrics().widthPixels;
        rows.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return rows.getMeasuredHeight();
    }
}
