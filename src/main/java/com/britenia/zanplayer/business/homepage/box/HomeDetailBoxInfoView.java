package com.britenia.zanplayer.business.homepage.box;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.AppUtils;

/** Box detail page: the box name, its author and description; measured height in contentHeight. */
public class HomeDetailBoxInfoView extends LinearLayout {
    public int contentHeight;
    private final TextView nameText;
    private final TextView detailText;

    public HomeDetailBoxInfoView(Context context) {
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

    /** A null node (failed request) leaves the page as it is. */
    public void setData(ShowDataNode box) {
        if (box == null) {
            return;
        }
        nameText.setText(box.boxName);
        String author = box.singerName == null || box.singerName.isEmpty() ? "" : "创建者：" + box.singerName + "\n\n";
        String info = box.description == null || box.description.isEmpty() ? "暂无歌单介绍" : box.description;
        detailText.setText(author + info);
        measureContent();
    }

    private void measureContent() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = getMeasuredHeight();
    }
}
