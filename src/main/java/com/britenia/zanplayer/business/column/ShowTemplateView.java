/*
 * Builds and fills one grid cell. init creates the views once for an item mode, and onSizeChanged
 * sizes the cover from the cell's width. bindData picks the title, second line and image from the
 * node by the column's show type, and keeps the node for the tap handler. init must run before
 * bindData, which writes to the text views that init creates.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.view.TXImageView;

/**
 * One cell of a column grid: cover, title and a second line; a tap opens the item through
 * onDataItemClick with the column's show type. Item mode 4 (tabs) has no cover, mode 5 (videos)
 * a 16:9 cover, the others a square one.
 */
public class ShowTemplateView extends LinearLayout {
    private IFragmentPageCallback callback;
    private int itemMode;
    private int columnShowType;
    private TXImageView coverView;
    private TextView titleView;
    private TextView subTitleView;
    private ShowDataNode data;

    public ShowTemplateView(Context context) {
        super(context);
    }

    /**
     * itemMode decides the layout (whether there is a cover, its aspect and the title gravity).
     * columnShowType decides which node fields bindData reads and is passed on to onDataItemClick.
     */
    public void init(Context context, IFragmentPageCallback callback, int itemMode, int columnShowType) {
        this.callback = callback;
        this.itemMode = itemMode;
        this.columnShowType = columnShowType;
        setOrientation(VERTICAL);
        setPadding(0, 8, 0, 8);
        if (itemMode != 4) {
            coverView = new TXImageView(context);
            addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextColor(0xFF333333);
        titleView.setGravity(itemMode == 4 ? Gravity.CENTER : Gravity.START);
        addView(titleView);
        subTitleView = new TextView(context);
        subTitleView.setSingleLine(true);
        subTitleView.setTextColor(0xFF888888);
        subTitleView.setTextSize(12);
        addView(subTitleView);
        // A tap before bindData is ignored because data is still null.
        setOnClickListener(v -> {
            if (data != null && this.callback != null) {
                this.callback.onDataItemClick(this.columnShowType, data);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change resizes the cover. For example, a 320-pixel-wide video cell (mode 5)
        // gets a 320*9/16 = 180 pixel cover, and any other mode with a cover gets 320. The change
        // is posted so that it runs after the current layout pass.
        if (coverView != null && w != oldw) {
            int height = itemMode == 5 ? w * 9 / 16 : w;
            post(() -> {
                coverView.getLayoutParams().height = height;
                coverView.requestLayout();
            });
        }
    }

    public void bindData(ShowDataNode node) {
        data = node;
        // singerName and coverUrl are the defaults, and each case overrides only what differs, so
        // albums and songs both show the singer as their second line.
        String title, subTitle = node.singerName, image = node.coverUrl;
        switch (columnShowType) {
            case 1:
                title = node.albumName;
                break;
            case 2:
                title = node.songName;
                break;
            case 3:
                title = node.singerName;
                subTitle = node.songsTotal + "首歌曲";
                image = node.singerImageUrl;
                break;
            case 4:
                title = node.boxName;
                subTitle = node.hits;
                break;
            case 5:
                title = node.sheetName;
                subTitle = null;
                break;
            // Any show type other than 1 to 5, including 6 for videos, reads the video fields.
            default:
                title = node.videoTitle;
                image = node.videoImageUrl;
                break;
        }
        titleView.setText(title);
        subTitleView.setText(subTitle);
        // A null or empty second line is hidden, so sheet cells (case 5) show only the title.
        subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? GONE : VISIBLE);
        if (coverView != null) {
            coverView.loadImageWithPlaceholder(image, R.drawable.pic_bkd_default);
        }
    }
}
