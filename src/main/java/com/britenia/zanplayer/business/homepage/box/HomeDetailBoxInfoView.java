package com.britenia.zanplayer.business.homepage.box;

import android.content.Context;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.homepage.HomeDetailInfoView;

/** Box detail page: the box name, its author and description; measured height in contentHeight. */
public class HomeDetailBoxInfoView extends HomeDetailInfoView {

    public HomeDetailBoxInfoView(Context context) {
        super(context);
    }

    /** A null node (failed request) leaves the page as it is. */
    public void setData(ShowDataNode box) {
        if (box == null) {
            return;
        }
        String author = box.singerName == null || box.singerName.isEmpty() ? "" : "创建者：" + box.singerName + "\n\n";
        String info = box.description == null || box.description.isEmpty() ? "暂无歌单介绍" : box.description;
        show(box.boxName, author + info);
    }

}
