/*
 * A ListView whose rows can be dragged left to reveal a strip of rightViewWidth pixels behind
 * their content, with one row open at a time. onInterceptTouchEvent records the down point and
 * touched row, and claims the gesture once it moves. It also closes an open row when a tap lands
 * elsewhere. onTouchEvent settles the direction once per gesture and scrolls the row's content
 * with the finger. On release, it opens or closes the row and sends the ListView a cancel.
 * openView and closeView animate through MoveHandler messages, and downView, prevDownView,
 * openedView and rightViewOpen carry the open state between gestures.
 */
package com.britenia.zanplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.britenia.zanplayer.utils.AppUtils;

/**
 * 滑动ListView
 */
public class SwipeListView extends ListView {
    /**
     * Together with scrollStepPx, this only sets the animation's step ratio: each step is a tenth
     * of the distance.
     */
    private final int fixedRightWidth = 100;
    private int rightViewWidth = 300;
    private float downX;
    private float downY;
    /**
     * Null until the current gesture's direction is decided; it is reset on every ACTION_DOWN.
     */
    private Boolean swipeHorizontal;
    private View downView; // 当前手指按住的View
    private View prevDownView; // 上一次手指按住的View
    private int touchedPosition;  // 当前手指按住的item index
    private final int scrollStepPx = 10;
    private boolean rightViewOpen = false; // 左滑View是否处于打开状态
    private Context context;
    /**
     * The defaults of these two thresholds are replaced in every constructor by the
     * AppUtils.dpToPxFromContext values for 10 and 2.
     */
    private double touchThreshold = 30; // 判断为手指在滑动的阈值 px
    private double minMoveDistance = 6;
    private View openedView = null; // 上一个左滑的view

    @SuppressLint("HandlerLeak")
    class MoveHandler extends Handler {
        View targetView;
        int startScrollX;
        int targetScrollX;
        int scrollStep = 0;
        private boolean animating = false;

        private void resetAnimation() {
            animating = false;
            scrollStep = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // scrollStep is 0 only before the first step, so this branch reads the view, the start
            // and the target from the starting message. While this handler is mid-animation,
            // another starting message is ignored.
            if (scrollStep == 0) {
                if (animating) {
                    return;
                }

                animating = true;
                targetView = (View)msg.obj;
                startScrollX = msg.arg1;
                targetScrollX = msg.arg2;
                // One tenth of the distance, truncated. For example, a scroll from 0 to 300 gives
                // steps of 30, so the animation takes ten frames.
                scrollStep = (int)(scrollStepPx * (double)(targetScrollX - startScrollX) * 1.0f / fixedRightWidth);
                if (scrollStep < 0 && scrollStep > -1) {
                    scrollStep = -1;
                } else if (scrollStep > 0 && scrollStep < 1) {
                    scrollStep = 1;
                }

                // Distances under 10 px jump straight to the target and end the animation.
                if(Math.abs(targetScrollX - startScrollX) < scrollStepPx) {
                    if(targetView != null) {
                        targetView.scrollTo(targetScrollX, 0);
                    }
                    resetAnimation();
                    return;
                }
            }

            boolean needScrollEnd = false;
            // The step is clamped so it never overshoots; reaching the target stops reposting and
            // resets for reuse.
            startScrollX += scrollStep;
            if (scrollStep > 0) {
                if (startScrollX > targetScrollX) {
                    needScrollEnd = true;
                }
            } else if (scrollStep < 0) {
                if (startScrollX < targetScrollX) {
                    needScrollEnd = true;
                }
            }

            if (needScrollEnd) {
                startScrollX = targetScrollX;
            }
            if(targetView != null) {
                targetView.scrollTo(startScrollX, 0);
            }
            SwipeListView.this.invalidate();

            if (!needScrollEnd) {
                sendEmptyMessageDelayed(0, 10); //10是停顿帧的间隔,整数，时间长动画慢
            } else {
                resetAnimation();
            }
        }
    }

    public interface ISwipeLeftListener {
        void onSwipeLeft();
    }

    ISwipeLeftListener swipeLeftListener;

    public SwipeListView(Context context) {
        super(context);
        this.context = context;
        initThresholds();
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initThresholds();
    }

    public SwipeListView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initThresholds();
    }

    /**
     * Converted here because the context is only available after the constructor runs.
     */
    private void initThresholds() {
        touchThreshold = AppUtils.dpToPxFromContext(context, 10.0F);
        minMoveDistance = AppUtils.dpToPxFromContext(context, 2.0F);
    }

    private void notifySwipeLeft() {
        if (swipeLeftListener != null) {
            swipeLeftListener.onSwipeLeft();
        }
    }

    private void resetPressedState() {
        if (downView != null ) {
            downView.setPressed(false);
        }
        this.setPressed(false);
        this.refreshDrawableState();
    }

    /**
     * Animates view back to scroll 0 and marks no row open. It does nothing unless a row has been
     * touched, even when another view is the one being closed.
     */
    private void closeView(View view) {
        if (downView == null || view == null) {
            return;
        }

        if (openedView == view) {
            openedView = null;
        }

        Message msg = new MoveHandler().obtainMessage();
        msg.obj = view;
        msg.arg1 = view.getScrollX();
        msg.arg2 = 0;
        msg.sendToTarget();

        rightViewOpen = false;
    }

    /**
     * Returns true when x lies to the left of the revealed strip at the right edge. Releases there
     * close the open row.
     */
    private boolean isInRightArea(float x) {
        return x < (this.getWidth() - rightViewWidth);
    }

    /**
     * Decides the direction only when one axis passes touchThreshold and is more than twice the
     * other. For example, with a threshold of 30, dx=40 and dy=15 is horizontal, while dx=40 and
     * dy=25 stays undecided and returns false.
     */
    private boolean resolveSwipeDirection(float absMovementX, float absMovementY) {
        if ((Math.abs(absMovementX) > touchThreshold) && (Math.abs(absMovementX) > Math.abs(absMovementY) * 2)) {
            swipeHorizontal = true;
        } else if ((Math.abs(absMovementY) > touchThreshold) && (Math.abs(absMovementY) > Math.abs(absMovementX) * 2)){
            swipeHorizontal = false;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Any other open row is closed first, keeping a single row open; view then animates from its
     * current scroll to rightViewWidth.
     */
    private void openView(View view) {
        if (view == null) {
            return;
        }

        if (openedView != null) {
            closeView(openedView);
            openedView = null;
        }

        Message msg = new MoveHandler().obtainMessage();
        msg.obj = view;
        msg.arg1 = view.getScrollX();
        msg.arg2 = rightViewWidth;
        msg.sendToTarget();

        rightViewOpen = true;
        openedView = view;
    }

    /**
     * When the last two touches hit different rows, the earlier one is the one that was opened, so
     * that row is closed.
     */
    public void closeOpenedView() {
        if (rightViewOpen) {
            if (prevDownView != downView) {
                closeView(prevDownView);
            } else {
                closeView(downView);
            }
        }
    }

    public int getRightViewWidth() {
        return rightViewWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        float absCurrentMovementX;
        float absCurrentMovementY;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                swipeHorizontal = null;
                downX = x;
                downY = y;
                // The adapter position is turned into a child index by subtracting the first
                // visible position. The previous row is kept so that an open row can be told apart
                // from the one now touched.
                touchedPosition = this.pointToPosition((int)x, (int)y);
                if (touchedPosition >= 0) {
                    View childView = this.getChildAt(touchedPosition - this.getFirstVisiblePosition());
                    prevDownView = downView;
                    downView = childView;
                }
                // 未按在任何item上时关闭并拦截
                if (touchedPosition == -1) {
                    closeView(downView);
                    return (true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                absCurrentMovementX = x - downX;
                absCurrentMovementY = y - downY;
                // Intercepts only after movement of at least minMoveDistance on either axis.
                if(Math.abs(absCurrentMovementX) >= minMoveDistance || Math.abs(absCurrentMovementY) >= minMoveDistance) {
                    return (true);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (rightViewOpen) {
                    // While a row is open, releasing on a different row or left of the strip
                    // closes the open row and consumes the release.
                    if ((prevDownView != downView) || isInRightArea(x)) {
                        closeView(prevDownView);
                        return (true);
                    }
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Gestures that started outside any row are consumed without reaching the ListView.
        if (touchedPosition == -1) {
            return (true);
        }

        float x = ev.getX();
        float y = ev.getY();
        float absCurrentMovementX;
        float absCurrentMovementY;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                absCurrentMovementX = x - downX;
                absCurrentMovementY = y - downY;
                if (swipeHorizontal == null) {
                   if (!resolveSwipeDirection(absCurrentMovementX, absCurrentMovementY)) {
                       break;
                   }
                }

                // Once set to horizontal, every move of this gesture is consumed, so the ListView
                // does not scroll.
                if (swipeHorizontal) {
                    // ensure other opened item closed speedly
                    if (rightViewOpen) {
                        if (prevDownView != downView) {
                            closeView(prevDownView);
                        }
                    }

                    if ((rightViewOpen) && (prevDownView == downView)) {
                        // 已打开时按右侧区域宽度修正位移
                        absCurrentMovementX -= rightViewWidth;
                    }

                    // deal with swipe action
                    if ((absCurrentMovementX < 0) && (absCurrentMovementX > -rightViewWidth)) {
                        if (downView != null) {
                            downView.scrollTo((int)-absCurrentMovementX, 0);
                        }
                    }

                    // deal with scroll right back action
                    if (absCurrentMovementX > 0) {
                        if (downView != null && downView.getScrollX() > 0) {
                            downView.scrollTo(0, 0);
                        }
                    }

                    // deal with scroll beyond action
                    if (absCurrentMovementX < -rightViewWidth) {
                        if (downView != null && downView.getScrollX() < rightViewWidth) {
                            downView.scrollTo(rightViewWidth, 0);
                        }
                    }

                    return (true);
                } else {
                    // A vertical gesture closes any open row and falls through to the ListView's
                    // own scrolling.
                    if (rightViewOpen) {
                        closeView(prevDownView);
                    }
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                resetPressedState();
                if (swipeHorizontal != null && swipeHorizontal) {
                    // Opens when dragged left by more than half the width. For example, with a
                    // width of 300, a drag of 160 opens the row and notifies the listener, while
                    // 140 closes it.
                    if ((downX - x) > rightViewWidth / 2.0d) {
                        openView(downView);
                        notifySwipeLeft();
                    } else {
                        closeView(downView);
                    }

                    // send cancel to listview cancel
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancelEvent);
                    return (true);
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setRightViewWidth(float mRightViewWidth) {
        // The fractional part is dropped.
        this.rightViewWidth = (int) mRightViewWidth;
    }

    public void setSwipeLeftListener(ISwipeLeftListener mListener) {
        this.swipeLeftListener = mListener;
    }
}
