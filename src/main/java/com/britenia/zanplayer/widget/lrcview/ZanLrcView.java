/*
 * Shows parsed lyric rows stacked down the view, each centred, with the playing row highlighted.
 * The rows come from DefaultLrcBuilder, and seekToTime or updateTime pick the row by time.
 * scrollPos is a pixel offset, and row n sits on the middle line when scrollPos equals n *
 * rowHeight; onDraw places every row from it. A press stops any smooth scroll. A move past touch
 * slop starts dragging, which takes over scrollPos. On release the chosen row goes to the listener
 * and the view animates back to currentRow. The dragging flag is shared with the time methods:
 * while it is set they update currentRow but do not scroll.
 */
package com.britenia.zanplayer.widget.lrcview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.britenia.zanplayer.business.download.config.MutilScreenConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Timed lyrics, one row a line, centred, with the row playing now highlighted in the middle.
 * Dragging scrolls the rows; on release the row in the middle is handed to the listener, as is a
 * tapped row.
 */
public class ZanLrcView extends View {

    public interface LrcViewListener {
        void onLrcSeeked(int index, LrcRow row);
    }

    /**
     * Replaced as a whole by loadLrc. While empty, onDraw shows emptyTip and touches go to View's
     * default handling.
     */
    private List<LrcRow> rows = new ArrayList<>();
    /** Row playing now, -1 before the first row's time. */
    int currentRow = -1;
    private String emptyTip = "";
    private LrcViewListener listener;
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts between a row index and scrollPos. Example: 16 sp at density 2 gives a text size of
     * 32 px, so rowHeight is 70.4 px.
     */
    private final float rowHeight;
    private final int touchSlop;
    /** Distance scrolled from row 0 being in the middle. */
    private float scrollPos;
    /**
     * Captured on ACTION_DOWN. The drag position is downScroll + downY - y, so moving the finger
     * up brings later rows to the middle.
     */
    private float downY;
    private float downScroll;
    /**
     * While set, onDraw highlights the row nearest the middle instead of currentRow, and playback
     * updates do not move the view.
     */
    private boolean dragging;
    /**
     * The running smooth scroll. It is cancelled before any new scroll and on a new press, so two
     * animations never write scrollPos at once.
     */
    private ValueAnimator animator;

    public ZanLrcView(Context context) {
        this(context, null);
    }

    public ZanLrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converting from sp makes the text follow the user's font scale.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        normalPaint.setTextSize(textSize);
        normalPaint.setTextAlign(Paint.Align.CENTER);
        normalPaint.setColor(Color.parseColor("#999999"));
        // Copying first means the two paints differ only in colour.
        currentPaint.set(normalPaint);
        currentPaint.setColor(Color.parseColor("#31C27C"));
        rowHeight = textSize * 2.2f;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Folder of the downloaded .lrc files. */
    public static String getLyricsDir() {
        return MutilScreenConfig.getExternalStorageRoot() + "/zanplayer/lyrics";
    }

    public void setLrcViewListener(LrcViewListener listener) {
        this.listener = listener;
    }

    /** Text shown while there are no rows. */
    public void setEmptyLrcTip(String tip) {
        emptyTip = tip == null ? "" : tip;
        invalidate();
    }

    public void loadLrc(String lrc) {
        rows = new DefaultLrcBuilder().parse(lrc);
        currentRow = -1;
        dragging = false;
        // Puts row 0 in the middle at once, with no animation from the old song's position.
        scrollTo(0, false);
    }

    public void loadLrcAtTime(String lrc, long timeMs) {
        loadLrc(lrc);
        seekToTime(timeMs);
    }

    /** Jumps to the row for timeMs at once. */
    public void seekToTime(long timeMs) {
        currentRow = rowAt(timeMs);
        if (!dragging) {
            // While currentRow is -1 (before the first row's time), row 0 stays in the middle, and
            // no row is highlighted because no index equals -1.
            scrollTo(Math.max(currentRow, 0), false);
        }
    }

    /** Follows playback: scrolls smoothly when the row changes. */
    public void updateTime(long timeMs) {
        int row = rowAt(timeMs);
        // Scrolls only when the row changes, so calling this on every playback tick does not
        // restart the animation.
        if (row != currentRow) {
            currentRow = row;
            if (!dragging) {
                scrollTo(Math.max(row, 0), true);
            }
        }
    }

    /** Last row starting at or before timeMs. */
    private int rowAt(long timeMs) {
        int found = -1;
        // The loop stops at the first row that starts after timeMs, so it finds the last earlier
        // row only if rows are in time order. Example: with times 0, 5000 and 9000, a time of 6000
        // gives 1.
        for (int i = 0; i < rows.size() && rows.get(i).time <= timeMs; i++) {
            found = i;
        }
        return found;
    }

    private void scrollTo(int row, boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        float target = row * rowHeight;
        if (animate) {
            // Starts from the current scrollPos, so an interrupted animation carries on from where
            // it stopped.
            animator = ValueAnimator.ofFloat(scrollPos, target).setDuration(300);
            animator.addUpdateListener(a -> {
                scrollPos = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            scrollPos = target;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        // ascent is negative. Subtracting half of descent + ascent moves the baseline so the text
        // is centred on the view's middle line.
        float centerY = getHeight() / 2f - (normalPaint.descent() + normalPaint.ascent()) / 2f;
        if (rows.isEmpty()) {
            canvas.drawText(emptyTip, centerX, centerY, normalPaint);
            return;
        }
        // While dragging, the highlight follows the row nearest the middle. Example: scrollPos 150
        // with rowHeight 70.4 gives 2.13, which rounds to row 2.
        int highlight = dragging ? Math.round(scrollPos / rowHeight) : currentRow;
        for (int i = 0; i < rows.size(); i++) {
            float y = centerY + i * rowHeight - scrollPos;
            // Draws only the rows within one row height of the visible area.
            if (y > -rowHeight && y < getHeight() + rowHeight) {
                canvas.drawText(rows.get(i).content, centerX, y, i == highlight ? currentPaint : normalPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (rows.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping the animation makes the drag start from the position the user sees.
                if (animator != null) {
                    animator.cancel();
                }
                downY = event.getY();
                downScroll = scrollPos;
                // Returning true on the press keeps the MOVE and UP events coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    // Stops a scrolling parent from taking over the gesture once it is a lyric
                    // drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // Clamped so that the first and last rows can reach the middle but not go past
                    // it.
                    scrollPos = Math.max(0, Math.min(downScroll + downY - event.getY(), (rows.size() - 1) * rowHeight));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A drag picks the row in the middle. A tap picks the row nearest the tap point.
                // Example: with height 800, scrollPos 140.8 and a tap at y 500, (500 - 400 +
                // 140.8) / 70.4 = 3.42, which gives row 3.
                int row = dragging ? Math.round(scrollPos / rowHeight)
                        : Math.round((event.getY() - getHeight() / 2f + scrollPos) / rowHeight);
                dragging = false;
                // A tap above the first row or below the last gives an index out of range. Nothing
                // is reported, and the view scrolls back to currentRow.
                if (row >= 0 && row < rows.size()) {
                    currentRow = row;
                    if (listener != null) {
                        listener.onLrcSeeked(row, rows.get(row));
                    }
                }
                scrollTo(Math.max(currentRow, 0), true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture picks no row; the view only returns to the playing row.
                dragging = false;
                scrollTo(Math.max(currentRow, 0), true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
