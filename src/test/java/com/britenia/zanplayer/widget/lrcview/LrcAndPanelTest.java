/*
 * Covers two separate pieces under Robolectric: DefaultLrcBuilder turning LRC text into
 * time-ordered rows, with ZanLrcView choosing the current row for a playback time; and
 * SlidingUpPanelLayout moving between collapsed and expanded, with the order of its listener
 * callbacks. The panel test drives the slide by hand, advancing the main looper and calling
 * computeScroll in a loop, so the scroller steps without a draw pass.
 */
package com.britenia.zanplayer.widget.lrcview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Lyric parsing and row choice; the sliding panel's state changes and its listener. */
@RunWith(RobolectricTestRunner.class)
public class LrcAndPanelTest {

    /**
     * Worked times: [00:05.00] gives 5000 ms, [01:00.5] gives 60500 (the fraction is a decimal
     * part of a second) and [00:10.123] gives 10123; [ti:Song] and the untagged line yield no
     * rows, and one line with two tags yields two.
     */
    private static final String LRC = "[ti:Song]\nno tag here\n[00:05.00][01:00.5]chorus\n[00:01.20]first\n[00:10.123]  third  ";

    @Test
    public void parsesTimeTagsInOrderAndSkipsOtherLines() {
        List<LrcRow> rows = new DefaultLrcBuilder().parse(LRC);
        assertEquals(4, rows.size());
        // Rows come sorted by time, not by line order, which is why "first" at 1200 ms leads
        // although it is the fourth line.
        long[] times = {1200, 5000, 10123, 60500};
        String[] texts = {"first", "chorus", "third", "chorus"};
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(times[i], rows.get(i).time);
            assertEquals(texts[i], rows.get(i).content);
        }
    }

    @Test
    public void lrcViewPicksRowStartingAtOrBeforeTime() {
        ZanLrcView view = new ZanLrcView(Robolectric.buildActivity(Activity.class).setup().get());
        view.loadLrcAtTime(LRC, 500);
        // Sorted times are 1200, 5000, 10123 and 60500, so 500 ms falls before every row and gives
        // -1.
        assertEquals(-1, view.currentRow);
        view.updateTime(5000);
        assertEquals(1, view.currentRow);
        view.seekToTime(9999);
        // 9999 is still under 10123, so row 1 (starting at 5000) stays current; a row counts only
        // once its start time is reached.
        assertEquals(1, view.currentRow);
        view.updateTime(70000);
        // Past the last start time the last row, index 3, stays current.
        assertEquals(3, view.currentRow);
    }

    @Test
    public void panelStateChangesTellTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingUpPanelLayout panel = new SlidingUpPanelLayout(activity);
        View slider = new FrameLayout(activity);
        // The first child is the main content and the second the sliding view, whose top the
        // assertions below read.
        panel.addView(new FrameLayout(activity));
        panel.addView(slider);
        activity.setContentView(panel);
        // Runs the layout pass so the panel has a size before any state change.
        shadowOf(getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        panel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            public void onPanelSlide(View p, float offset) { if (!calls.contains("slide")) calls.add("slide"); }
            public void onPanelCollapsing(View p) { calls.add("collapsing"); }
            public void onPanelExpandStart(View p) { calls.add("expandStart"); }
            public void onPanelCollapsed(View p) { calls.add("collapsed"); }
            public void onPanelExpanded(View p) { calls.add("expanded"); }
        });
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());

        panel.setPanelState(PanelState.EXPANDED);
        settle(panel);
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        // Expanded puts the sliding view's top at the panel's top.
        assertEquals(0, slider.getTop());

        panel.setPanelState(PanelState.COLLAPSED);
        settle(panel);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        float density = activity.getResources().getDisplayMetrics().density;
        // Collapsed leaves 60 dp of the sliding view showing, rounded to pixels: at density 2 that
        // is (int)(120 + 0.5) = 120 px.
        assertEquals((int) (60 * density + 0.5f), panel.getHeight() - slider.getTop());
        // Slide is logged only once by the guard in onPanelSlide, so this string fixes the order
        // of the state callbacks across one expand and one collapse.
        assertEquals("[expandStart, slide, expanded, collapsing, collapsed]", calls.toString());
    }

    /**
     * Twenty rounds of 100 ms give 2 s of looper time; each computeScroll steps the slide as a
     * draw would.
     */
    private static void settle(SlidingUpPanelLayout panel) {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            panel.computeScroll();
        }
    }
}
