/*
 * Shows a singer's name over their song, album and video counts, plus hits when it is not null,
 * and then the biography. Each new measured height is passed to a listener.
 */
package com.britenia.zanplayer.business.homepage.singer;

import android.content.Context;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.homepage.HomeDetailInfoView;

/** Info tab of the singer page: name, counts and biography; reports its measured height. */
public class HomeDetailSingerInfoView extends HomeDetailInfoView {

    public interface OnContentHeightChangedListener {
        void onContentHeightChanged(int height);
    }

    private OnContentHeightChangedListener listener;

    public HomeDetailSingerInfoView(Context context, String singerId) {
        super(context);
    }

    public void setOnContentHeightChangedListener(OnContentHeightChangedListener listener) {
        this.listener = listener;
    }


    public void setData(ShowDataNode singer) {
        if (singer == null) {
            return;
        }
        // Only a null hits is skipped, so an empty string still adds its label.
        String counts = "歌曲 " + singer.songsTotal + "  专辑 " + singer.albumsTotal + "  视频 " + singer.videosTotal
                + (singer.hits == null ? "" : "  热度 " + singer.hits);
        String bio = singer.description == null || singer.description.isEmpty() ? "暂无音乐人介绍" : singer.description;
        show(singer.singerName, counts + "\n\n" + bio);
    }

    /**
     * Overriding the base measurement makes every text change, whether through show or setName,
     * also report the new contentHeight to the listener, if one is set.
     */
    @Override
    protected void measureContent() {
        super.measureContent();
        if (listener != null) {
            listener.onContentHeightChanged(contentHeight);
        }
    }
}
