/*
 * Indeterminate spinner that draws a 270-degree arc in the theme's primary color and spins it
 * continuously. An infinite linear animator runs from 0 to 360 degrees every 900 ms and stores
 * each value in rotation, then invalidates. onDraw rotates the canvas by that angle around the
 * view's center. The animator runs only while the view is attached, shown and in a visible window;
 * it is cancelled on detach or when hidden.
 */
package com.britenia.zanplayer.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.evlario.android.R;

/**
 * 主题色环形加载指示器
 *
 */
public class ThemeLoadingView extends View {

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private ValueAnimator rotateAnimator;
    private float rotation;

    public ThemeLoadingView(Context context) {
        this(context, null);
    }

    public ThemeLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemeLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setColor(getResources().getColor(R.color.colorPrimary));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is converted from dp by the screen density; for example, 2.5 at density
        // 2 gives 5 px.
        arcPaint.setStrokeWidth(dpToPx(2.5f));
        setupAnimator();
    }

    private void setupAnimator() {
        rotateAnimator = ValueAnimator.ofFloat(0f, 360f);
        rotateAnimator.setDuration(900L);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.addUpdateListener(animation -> updateRotation(animation));
    }

    private float dpToPx(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void updateRotation(ValueAnimator animator) {
        rotation = (Float) animator.getAnimatedValue();
        invalidate();
    }

    private void updateAnimationState() {
        // Before attach, visibility callbacks are ignored; onAttachedToWindow calls this again
        // once attached.
        if (!isAttachedToWindow()) {
            return;
        }
        if (isShown() && getWindowVisibility() == View.VISIBLE) {
            // Checking isStarted avoids restarting a running animation, which would jump the angle
            // back to 0.
            if (!rotateAnimator.isStarted()) {
                rotateAnimator.start();
            }
        } else {
            rotateAnimator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimationState();
    }

    @Override
    protected void onDetachedFromWindow() {
        rotateAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke so that the stroke, which is centred on the oval's edge, stays
        // inside the view.
        float inset = arcPaint.getStrokeWidth() / 2f;
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.save();
        canvas.rotate(rotation, getWidth() / 2f, getHeight() / 2f);
        // Starting at -75 degrees and sweeping 270 leaves a 90-degree gap, which shows the
        // rotation.
        canvas.drawArc(arcBounds, -75f, 270f, false, arcPaint);
        canvas.restore();
    }

}
