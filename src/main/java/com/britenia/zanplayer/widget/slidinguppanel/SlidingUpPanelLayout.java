/*
 * Lays out two children: the content at the top, and a panel that ViewDragHelper drags between a
 * collapsed top and an expanded top. slideOffset is the single source of the panel's position:
 * topFor turns it into a pixel top during layout, and the drag callback turns each new top back
 * into slideOffset. setPanelState animates toward a state's offset. Before the first layout,
 * setPanelState only stores the offset. Each time the helper goes idle, settled derives the state
 * from where the panel stopped and fires the end callbacks. Each touch gesture is decided once on
 * ACTION_DOWN: gestureBlocked either passes it to the children or lets the helper drag the panel.
 */
package com.britenia.zanplayer.widget.slidinguppanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.evlario.android.R;

/**
 * Holds two children: the main content first, then a panel that slides up over it. Collapsed,
 * only the panel's top panelHeight pixels show at the bottom; expanded, the panel reaches
 * topOffsetHeight pixels below the top. Slide offset 0 is collapsed, 1 expanded.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        /** The panel heads for COLLAPSED or HIDDEN. */
        void onPanelCollapsing(View panel);

        /** The panel heads for EXPANDED or ANCHORED. */
        void onPanelExpandStart(View panel);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);
    }

    /**
     * Slide offset used for ANCHORED, halfway between collapsed and expanded.
     */
    private static final float ANCHOR_POINT = 0.5f;

    private final ViewDragHelper dragHelper;
    private PanelSlideListener listener;
    private PanelState state = PanelState.COLLAPSED;
    /**
     * Negative for HIDDEN. Example: with measured height 1000, panelHeight 100 and a 900 px panel,
     * slideRange is 800. Hidden is then -0.125, which gives a top of 900 + 100 = 1000, the bottom
     * edge.
     */
    private float slideOffset;
    private int panelHeight;
    private int topOffsetHeight;
    private boolean dragViewTouchEvents;
    private boolean touchEnabled = true;
    private Rect touchableExcept;
    /**
     * Set on each ACTION_DOWN and kept for the whole gesture, so onInterceptTouchEvent and
     * onTouchEvent treat every event of one gesture the same way.
     */
    private boolean gestureBlocked;
    /**
     * Becomes true after the first onLayout. Before it, the panel has no position to animate from.
     */
    private boolean laidOut;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        // Defaults to 60 dp; adding 0.5 before the cast rounds to the nearest pixel.
        panelHeight = a.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_panelHeight, (int) (60 * density + 0.5f));
        a.recycle();
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    /** Space kept free above the expanded panel. */
    public void setTopOffsetHeight(int height) {
        topOffsetHeight = height;
        requestLayout();
    }

    /** True lets the panel's own views take taps and clicks; a drag starts only past touch slop. */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        dragViewTouchEvents = enabled;
    }

    /** Also ends any setTouchableExcept area. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        touchableExcept = null;
    }

    /** Gestures starting inside rect (screen coordinates) stay with the views there. */
    public void setTouchableExcept(Rect rect) {
        touchableExcept = rect == null ? null : new Rect(rect);
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState newState) {
        if (newState == null || newState == state) {
            return;
        }
        View panel = getPanel();
        // Without a layout or a panel there is nothing to animate. The state is stored, and
        // onLayout places the panel at that state's offset.
        if (!laidOut || panel == null) {
            slideOffset = offsetFor(newState);
            setState(newState);
            requestLayout();
            return;
        }
        // The start callback comes before the animation so listeners can react from its first
        // frame.
        notifyStart(newState);
        // smoothSlideViewTo returns false when the panel is already at the target. settled then
        // sets the state straight away, since no idle change will follow.
        if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), topFor(offsetFor(newState)))) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            settled();
        }
    }

    private View getPanel() {
        // Only the second child is the panel; a layout with fewer children has none.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private float offsetFor(PanelState s) {
        switch (s) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return ANCHOR_POINT;
            case HIDDEN:
                // Math.max(1, ...) prevents division by zero when the panel is no taller than
                // panelHeight.
                return -panelHeight / (float) Math.max(1, slideRange());
            default:
                return 0f;
        }
    }

    private int collapsedTop() {
        // The top of the panel when only its panelHeight strip shows at the bottom.
        return getMeasuredHeight() - panelHeight;
    }

    private int slideRange() {
        View panel = getPanel();
        // The number of pixels between the collapsed and expanded tops, or 0 for a panel no taller
        // than the strip.
        return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - panelHeight);
    }

    private int topFor(float offset) {
        // Example: with collapsedTop 900 and slideRange 800, offset 0.5 gives a top of 500. The
        // int cast truncates fractions toward zero.
        return collapsedTop() - (int) (offset * slideRange());
    }

    private void notifyStart(PanelState target) {
        if (listener == null) {
            return;
        }
        if (target == PanelState.EXPANDED || target == PanelState.ANCHORED) {
            listener.onPanelExpandStart(getPanel());
        } else {
            listener.onPanelCollapsing(getPanel());
        }
    }

    private void setState(PanelState newState) {
        // HIDDEN changes the content height in onMeasure, so only entering or leaving HIDDEN needs
        // a new measure.
        boolean relayout = (state == PanelState.HIDDEN) != (newState == PanelState.HIDDEN);
        state = newState;
        if (relayout) {
            requestLayout();
        }
        if (listener == null) {
            return;
        }
        // Only EXPANDED and COLLAPSED have end callbacks; ANCHORED and HIDDEN end silently.
        if (newState == PanelState.EXPANDED) {
            listener.onPanelExpanded(getPanel());
        } else if (newState == PanelState.COLLAPSED) {
            listener.onPanelCollapsed(getPanel());
        }
    }

    /** The panel came to rest: its state follows from where it stands. */
    private void settled() {
        View panel = getPanel();
        slideOffset = (collapsedTop() - panel.getTop()) / (float) Math.max(1, slideRange());
        PanelState rest;
        // The small tolerances absorb pixel rounding. The branches are checked in order: within
        // 0.001 of 1 is EXPANDED, at or below the hidden offset is HIDDEN, and near 0 is
        // COLLAPSED. Any other rest, even 0.3, becomes ANCHORED.
        if (slideOffset >= 0.999f) {
            rest = PanelState.EXPANDED;
        } else if (slideOffset <= -0.999f * panelHeight / Math.max(1, slideRange())) {
            rest = PanelState.HIDDEN;
        } else if (Math.abs(slideOffset) < 0.001f) {
            rest = PanelState.COLLAPSED;
        } else {
            rest = PanelState.ANCHORED;
        }
        // An unchanged state fires no callbacks again.
        if (rest != state) {
            setState(rest);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        if (getChildCount() > 0) {
            // The content ends above the collapsed strip, or takes the full height while the panel
            // is hidden.
            int contentHeight = state == PanelState.HIDDEN ? height : height - panelHeight;
            getChildAt(0).measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.EXACTLY));
        }
        View panel = getPanel();
        if (panel != null) {
            int max = Math.max(0, height - topOffsetHeight);
            int lpHeight = panel.getLayoutParams().height;
            // WRAP_CONTENT may grow up to max. A fixed height is capped at max. MATCH_PARENT,
            // which is negative, takes exactly max, leaving topOffsetHeight free above the
            // expanded panel.
            int spec = lpHeight == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(lpHeight >= 0 ? Math.min(lpHeight, max) : max, MeasureSpec.EXACTLY);
            panel.measure(widthSpec, spec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        }
        View panel = getPanel();
        if (panel != null) {
            // While a drag or settle runs, the helper owns the position. A relayout then keeps the
            // live slideOffset instead of snapping back to the state's offset.
            if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
                slideOffset = offsetFor(state);
            }
            int top = topFor(slideOffset);
            panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
        }
        laidOut = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The check uses raw screen coordinates because touchableExcept holds screen
            // coordinates.
            gestureBlocked = !isEnabled() || !touchEnabled || state == PanelState.HIDDEN
                    || (touchableExcept != null && touchableExcept.contains((int) ev.getRawX(), (int) ev.getRawY()));
        }
        if (gestureBlocked) {
            // Cancelling resets the helper, so a blocked gesture leaves no half-tracked pointer in
            // it.
            dragHelper.cancel();
            return false;
        }
        // Called before the check below, so the helper sees the down event even when this layout
        // takes the gesture.
        boolean intercept = dragHelper.shouldInterceptTouchEvent(ev);
        // With dragViewTouchEvents off, every press on the panel is taken here, so the panel's own
        // views never receive it and onTouchEvent handles the whole gesture.
        if (!dragViewTouchEvents && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && dragHelper.isViewUnder(getPanel(), (int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureBlocked) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        // Keeps the gesture while the panel is captured or the finger is on it. Touches on the
        // uncovered content return false.
        return dragHelper.getCapturedView() != null
                || dragHelper.isViewUnder(getPanel(), (int) ev.getX(), (int) ev.getY());
    }

    @Override
    public void computeScroll() {
        // Drives the settle animation one frame at a time until the helper reports it has
        // finished.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel can be dragged; the content never is.
            return child == getPanel();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero range lets the helper treat vertical moves as drags. It is 0 when the
            // panel cannot slide.
            return slideRange();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps a drag between the expanded and collapsed tops, so dragging alone never hides
            // the panel.
            int expandedTop = collapsedTop() - slideRange();
            return Math.max(expandedTop, Math.min(top, collapsedTop()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Same formula as in settled. Example: with collapsedTop 900, slideRange 800 and top
            // 500, the offset is 0.5.
            slideOffset = (collapsedTop() - top) / (float) Math.max(1, slideRange());
            if (listener != null) {
                listener.onPanelSlide(changedView, slideOffset);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Screen y grows downward, so any upward fling expands and any downward fling
            // collapses. A release with no velocity goes to the nearer end.
            boolean expand = yvel < 0 || (yvel == 0 && slideOffset >= 0.5f);
            notifyStart(expand ? PanelState.EXPANDED : PanelState.COLLAPSED);
            // Settles only to fully expanded or fully collapsed. The state follows once the helper
            // goes idle.
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(expand ? 1f : 0f));
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            // Idle follows both a finished drag and a finished settle, so settled runs after
            // either.
            if (dragState == ViewDragHelper.STATE_IDLE && getPanel() != null) {
                settled();
            }
        }
    }
}
