/*
 * Draws a tab label whose text crossfades from an inactive colour to the icon colour as iconAlpha
 * moves from 0 to 1. The constructors read the text, size and colour and measure the text bounds
 * once. onMeasure places a centred text rectangle from those bounds. onDraw fills the background,
 * then draws the text twice with complementary alphas. setIconAlpha stores the level and schedules
 * a redraw from any thread, and the level is kept across instance-state save and restore.
 */
package com.britenia.zanplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evlario.android.R;

public class TopTabView extends View {
    private Paint paint;
    private Canvas canvas;

    // 图标透明度
    private float iconAlpha = 0f;

    // text部分
    private String text = "";
    /**
     * Defaults to 10sp converted to pixels, and the attribute constructor may replace it.
     */
    private int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
    private int textColor = 0xFF333333;
    private Paint textPaint;
    /**
     * Measured once in each constructor for the current text. Nothing else recomputes it.
     */
    private Rect textBounds = new Rect();
    /**
     * Built in onMeasure and read by both text-drawing methods, so drawing relies on a measure
     * pass having run.
     */
    private Rect textRect;
    /**
     * Created on the first onDraw call.
     */
    private Paint backgroundPaint=null;

    // 图标颜色
    private int iconColor = 0x5F5B8B;
    private int backgroundColor = 0xFFFFFFFF;

    //选中图标颜色
    private int selectedBackgroundColor = 0xFFFFFFFF;
    private Bitmap bitmap;

    public TopTabView(Context context)
    {
        super(context);
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        // With the empty default text the bounds stay empty, so the text rectangle has zero size.
        textPaint.getTextBounds(text,0,text.length(),textBounds);
    }
    // 设置属性和样式
    public TopTabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 读取自定义属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopTabView);
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            // The indices are positions in the TopTabView styleable array: 3 fills the text, 4 the
            // text size and 0 the icon colour. Any other index is ignored.
            switch (attr) {
                case 3:
                    text = a.getString(attr);
                    break;
                case 4:
                    // 默认10sp
                    textSize = (int) a.getDimension(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    break;
                case 0:
                    iconColor = a.getColor(attr, iconColor);
                    break;
                default:
                    break;
            }
        }
        a.recycle();
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        //计算了描绘字体需要的范围
        textPaint.getTextBounds(text,0,text.length(),textBounds);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Wraps the superclass state and the alpha in a Bundle under the two keys, and
        // onRestoreInstanceState unpacks them under the same keys.
        bundle.putParcelable(KEY_INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putFloat(KEY_STATE_ALPHA, iconAlpha);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not a Bundle goes to the superclass unchanged.
        if(state instanceof Bundle)
        {
            Bundle bundle = (Bundle)state;
            iconAlpha = bundle.getFloat(KEY_STATE_ALPHA);
            Parcelable parcelable = bundle.getParcelable(KEY_INSTANCE_STATE);
            super.onRestoreInstanceState(parcelable);
        }else
        {
            super.onRestoreInstanceState(state);
        }
    }

    private void drawActiveText(Canvas canvas, int alpha)
    {
        // Reuses the shared paint after drawInactiveText has set its size, so it must run second.
        textPaint.setColor(iconColor);
        textPaint.setAlpha(alpha);
        textPaint.setAntiAlias(true);
        // x works out to textRect.left, because textRect is exactly as wide as textBounds. y adds
        // the text height and the top padding to the rectangle's top to place the baseline.
        canvas.drawText(this.text, textRect.left + textRect.width() / 2 - textBounds.width() / 2, this.textRect.top + textBounds.height() + this.getPaddingTop(), textPaint);
    }

    private void drawInactiveText(Canvas canvas, int alpha)
    {
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        // The two alphas sum to 255: an active alpha of 128 leaves 127 for the inactive text.
        textPaint.setAlpha(255 - alpha);
        textPaint.setAntiAlias(true);
        canvas.drawText(this.text, textRect.left + textRect.width() / 2 - textBounds.width() / 2, this.textRect.top + textBounds.height() + this.getPaddingTop(), textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(backgroundPaint==null)
            backgroundPaint=new Paint();
        if(backgroundPaint!=null)
        {
            // The comparison is exact, so any alpha above 0, however small, switches to the
            // selected background.
            if(Float.compare(iconAlpha,0)==0)
                backgroundPaint.setColor(backgroundColor);
            else
                backgroundPaint.setColor(selectedBackgroundColor);
            backgroundPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0,0,this.getMeasuredWidth(),this.getMeasuredHeight(),backgroundPaint);//绘制矩形
        }
        // ceil rounds up, so 0.5 gives ceil(127.5) = 128, and any positive alpha gives at least 1.
        int alpha = (int)Math.ceil(iconAlpha * 255);
        // 先绘制标题文字
        drawInactiveText(canvas, alpha);

        drawActiveText(canvas, alpha);
        if(null!=bitmap)
            canvas.drawBitmap(bitmap,0,0,null);
    }

    /**
     * Expected in the range 0 to 1. The value is not clamped before onDraw scales it by 255.
     */
    public void setIconAlpha(float alpha) {
        this.iconAlpha = alpha;
        invalidateView();
    }

    /**
     * 设置icon颜色
     * @param color
     */
    public void setIconColor(int color) {
        // Only stores the colour, which shows at the next redraw, such as one triggered by
        // setIconAlpha.
        this.iconColor = color;
    }

    private static final String KEY_INSTANCE_STATE = "instance_state";
    private static final String KEY_STATE_ALPHA = "state_alpha";


    private void invalidateView() {
        // invalidate must run on the main thread, while postInvalidate queues the redraw from any
        // other thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 计算文字绘制区域
        int left = getMeasuredWidth() / 2 - textBounds.width() / 2;
        // A height of 100, a text height of 20 and padding of 10 top and bottom give (100 - 20) /
        // 2 - 10 = 30. The draw methods then add paddingTop back.
        int top = (getMeasuredHeight() - textBounds.height()) / 2 - (getPaddingTop() + getPaddingBottom()) / 2 ;
        textRect = new Rect(left, top, textBounds.width() + left, textBounds.height() + top);
    }

}
