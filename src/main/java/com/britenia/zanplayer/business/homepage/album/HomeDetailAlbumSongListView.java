/*
 * Keeps its own copy of the song list in tasks, hands it to HomeSongListAdapter, and lays the
 * adapter's rows into a plain vertical layout rather than a scrolling list. Every change to the
 * rows or the footer ends in updateHeight, which measures the whole view into contentHeight and
 * notifies the listener. A tap replaces the player queue with a copy of tasks and plays the tapped
 * song by its id.
 */
package com.britenia.zanplayer.business.homepage.album;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.homepage.HomeSongListAdapter;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.AppUtils;

import java.util.ArrayList;

/**
 * Song list page of the album and box pages: every row laid out at full height (the page's
 * ScrollView scrolls), a footer for loading / all loaded, and the measured height in contentHeight.
 * Tapping a song plays the listed songs from that one.
 */
public class HomeDetailAlbumSongListView extends LinearLayout {

    public interface OnContentHeightChangedListener {
        void onContentHeightChanged();
    }

    public int contentHeight;
    private final LinearLayout rows;
    private final TextView footer;
    private final HomeSongListAdapter adapter;
    /**
     * Filled by setData from the caller's list, so a later change to that list does not alter the
     * rows or what a tap puts in the queue.
     */
    private final ArrayList<PlayerTask> tasks = new ArrayList<PlayerTask>();
    private OnContentHeightChangedListener listener;

    public HomeDetailAlbumSongListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        int pad = AppUtils.dpToPxFromContext(context, 12);
        footer.setPadding(0, pad, 0, pad);
        footer.setVisibility(GONE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        adapter = new HomeSongListAdapter(context);
        adapter.setAdapterListener(song -> {
            PlayerModel model = PlayerModel.getInstance(getContext().getApplicationContext());
            // The queue gets its own copy, so a later setData does not change what the player
            // holds.
            model.replaceQueue(new ArrayList<PlayerTask>(tasks));
            model.playById(song.mSongId);
        });
    }

    public void setOnContentHeightChangedListener(OnContentHeightChangedListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<PlayerTask> data) {
        tasks.clear();
        if (data != null) {
            tasks.addAll(data);
        }
        adapter.setSongs(tasks);
        // Each existing row is offered to the adapter as the view to reuse. If the adapter returns
        // a different view, it replaces the old one at the same index, so rows the adapter reuses
        // stay in place across a refresh.
        for (int i = 0; i < adapter.getCount(); i++) {
            View old = i < rows.getChildCount() ? rows.getChildAt(i) : null;
            View row = adapter.getView(i, old, rows);
            if (row != old) {
                if (old != null) {
                    rows.removeViewAt(i);
                }
                rows.addView(row, i);
            }
        }
        // Rows beyond the new count are removed from the end; for example, 12 rows and 10 songs
        // leave rows 10 and 11 removed.
        while (rows.getChildCount() > adapter.getCount()) {
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        updateHeight();
    }

    public void showLoadingFooter() {
        showFooter("正在加载...");
    }

    public void resetFooter() {
        footer.setVisibility(GONE);
        updateHeight();
    }

    public void showEndFooter() {
        showFooter("已加载全部歌曲");
    }

    private void showFooter(String text) {
        footer.setText(text);
        footer.setVisibility(VISIBLE);
        updateHeight();
    }

    private void updateHeight() {
        // Uses the screen width before the first layout, while getWidth is still 0.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = getMeasuredHeight();
        if (listener != null) {
            listener.onContentHeightChanged();
        }
    }
}
