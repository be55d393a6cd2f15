package com.britenia.zanplayer.business.homepage.singer;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.AppUtils;

/** Info tab of the singer page: name, counts and biography; reports its measured height. */
public class HomeDetailSingerInfoView extends LinearLayout {

    public interface OnContentHeightChangedListener {
        void onContentHeightChanged(int height);
    }

    public int contentHeight;
    private final TextView nameText;
    private final TextView detailText;
    private OnContentHeightChangedListener listener;

    public HomeDetailSingerInfoView(Context context, String singerId) {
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

    public void setOnContentHeightChangedListener(OnContentHeightChangedListener listener) {
        this.listener = listener;
    }

    public void setName(String name) {
        nameText.setText(name);
        measureContent();
    }

    public void setData(ShowDataNode singer) {
        if (singer == null) {
            return;
        }
        nameText.setText(singer.singerName);
        String counts = "歌曲 " + singer.songsTotal + "  专辑 " + singer.albumsTotal + "  视频 " + singer.videosTotal
                + (singer.hits == null ? "" : "  热度 " + singer.hits);
        String bio = singer.description == null || singer.description.isEmpty() ? "暂无音乐人介绍" : singer.description;
        detailText.setText(counts + "\n\n" + bio);
        measureContent();
    }

    private void measureContent() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = getMeasuredHeight();
        if (listener != null) {
            listener.onContentHeightChanged(contentHeight);
        }
    }
}
