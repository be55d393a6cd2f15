package com.britenia.zanplayer.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlario.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Pull-down refresh, load-more at the end of the list and the footer states, as the list pages use them. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshSimpleListViewTest {

    private Activity app;
    private PullToRefreshSimpleListView view;
    private int headerCalls, footerCalls;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PullToRefreshSimpleListView(app);
        view.setOnRefreshingListener(new PullToRefreshBase.IRefreshingListener() {
            @Override
            public void onHeaderRefreshing() { headerCalls++; }

            @Override
            public void onFooterRefreshing() { footerCalls++; }
        });
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 50; i++) rows.add("row " + i);
        view.getRefreshableView().setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, rows));
        // attached to a window, as a list only takes touches then
        app.setContentView(view, new ViewGroup.LayoutParams(480, 800));
        layout();
    }

    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scrollListToEnd() {
        view.getRefreshableView().setSelection(49);
        layout();
    }

    /** A finger moving from y=fromY to y=toY and lifting. */
    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float midY = (fromY + toY) / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, midY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, toY, 0));
    }

    private String footerText() {
        return ((TextView) view.footerLayout.findViewById(R.id.pull_to_refresh_text)).getText().toString();
    }

    @Test
    public void pullDownAtTopRefreshesHeader() {
        drag(100, 500);
        assertEquals(1, headerCalls);
        assertEquals(0, footerCalls);
    }

    @Test
    public void shortPullStaysBelowTheHeaderAfterAListWithoutHeaderIsMade() {
        // as the search page sets up its list
        new PullToRefreshSimpleListView(app).setHeaderMode(PullToRefreshBase.MODE_DISABLED);
        drag(100, 140); // 20 px of pull, less than the header's height
        assertEquals(0, headerCalls);
    }

    @Test
    public void pullUpAtEndLoadsMoreWithHeaderDisabled() {
        // as the search page sets it up: no pull-down, load more at the end
        view.setHeaderMode(PullToRefreshBase.MODE_DISABLED);
        view.setFooterMode(PullToRefreshBase.MODE_PULL_UP);
        scrollListToEnd();
        drag(600, 200);
        assertEquals(1, footerCalls);
        assertEquals(0, headerCalls);
    }

    @Test
    public void disabledFooterStopsLoadMore() {
        view.setFooterMode(PullToRefreshBase.MODE_PULL_UP);
        view.setFooterMode(PullToRefreshBase.MODE_DISABLED);
        scrollListToEnd();
        drag(600, 200);
        assertEquals(0, footerCalls);
    }

    @Test
    public void lastPageFooterShowsTextAndLoadsNoMore() {
        view.setFooterMode(PullToRefreshBase.MODE_PULL_UP);
        scrollListToEnd();
        drag(600, 200);
        view.onFooterRefreshComplete(false, 0);
        assertEquals(app.getString(R.string.at_last_page), footerText());
        drag(600, 200);
        assertEquals(1, footerCalls);
    }

    @Test
    public void headerAnimationStopsWhenThePageGoesAwayMidRefresh() {
        drag(100, 500); // the refresh starts the header's dot animation and is never completed
        app.setContentView(new View(app)); // the list leaves the window
        ShadowChoreographer.setPaused(true); // no frames: only posted tasks are left to run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
