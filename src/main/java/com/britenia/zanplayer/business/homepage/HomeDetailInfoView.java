/*
 * Base of the detail info blocks: subclasses pass a name and a detail text to show. After each
 * text change, measureContent measures the block at its width with unbounded height and stores the
 * result in contentHeight.
 */
package com.britenia.zanplayer.business.homepage;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.utils.AppUtils;

/** Info block of the album, box and singer pages: a name over a detail text; measured height in contentHeight. */
public abstract class HomeDetailInfoView extends LinearLayout {
    public int contentHeight;
    private final TextView nameText;
    private final TextView detailText;

    protected HomeDetailInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = AppUtils.dpToPxFromContext(context, 12);
        setPadding(pad, pad, pad, pad);
        nameText = new TextView(context);
        nameText.setTextSize(16);
        addView(nameText);
        detailText = new TextView(context);
        detailText.setPadding(0, pad, 0, 0);
        addView(detailText);
    }

    public void setName(String name) {
        nameText.setText(name);
        measureContent();
    }

    protected void show(String name, String detail) {
        nameText.setText(name);
        detailText.setText(detail);
        measureContent();
    }

    protected void measureContent() {
        // Before the first layout getWidth is 0, so the screen width is used instead. The height
        // spec is UNSPECIFIED so the whole text is counted, not a clipped part.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = getMeasuredHeight();
    }
}
