package com.britenia.zanplayer.business.homepage.album;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.AppUtils;

/** Album detail page: the album name, its facts and its description; measured height in contentHeight. */
public class HomeDetailAlbumInfoView extends LinearLayout {
    public int contentHeight;
    private final TextView nameText;
    private final TextView detailText;

    public HomeDetailAlbumInfoView(Context context) {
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

    public void setData(ShowDataNode album) {
        if (album == null) {
            return;
        }
        nameText.setText(album.albumName);
        StringBuilder sb = new StringBuilder();
        line(sb, "歌手", album.singerName);
        line(sb, "类型", album.albumType);
        line(sb, "语种", album.albumLang);
        line(sb, "流派", album.albumGenre);
        line(sb, "发行时间", album.publishTime);
        if (album.description != null && !album.description.isEmpty()) {
            sb.append('\n').append(album.description).append('\n');
        }
        if (album.detailText != null && !album.detailText.isEmpty()) {
            sb.append('\n').append(album.detailText);
        }
        detailText.setText(sb.toString().trim());
        measureContent();
    }

    private static void line(StringBuilder sb, String label, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(label).append("：").append(value).append('\n');
        }
    }

    private void measureContent() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentHeight = getMeasuredHeight();
    }
}
