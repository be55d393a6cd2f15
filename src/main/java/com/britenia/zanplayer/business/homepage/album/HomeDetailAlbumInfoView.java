/*
 * Turns an album node into the shared info layout. The album name is the name. The detail is one
 * labelled line per non-empty fact, followed by the description and the longer detail text.
 */
package com.britenia.zanplayer.business.homepage.album;

import android.content.Context;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.homepage.HomeDetailInfoView;

/** Album detail page: the album name, its facts and its description; measured height in contentHeight. */
public class HomeDetailAlbumInfoView extends HomeDetailInfoView {

    public HomeDetailAlbumInfoView(Context context) {
        super(context);
    }

    public void setData(ShowDataNode album) {
        if (album == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        line(sb, "歌手", album.singerName);
        line(sb, "类型", album.albumType);
        line(sb, "语种", album.albumLang);
        line(sb, "流派", album.albumGenre);
        line(sb, "发行时间", album.publishTime);
        // The description and the detail text are set apart by blank lines. The final trim drops
        // the trailing newline, so an album with only a singer gives a single label, colon and
        // name line.
        if (album.description != null && !album.description.isEmpty()) {
            sb.append('\n').append(album.description).append('\n');
        }
        if (album.detailText != null && !album.detailText.isEmpty()) {
            sb.append('\n').append(album.detailText);
        }
        show(album.albumName, sb.toString().trim());
    }

    private static void line(StringBuilder sb, String label, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(label).append("：").append(value).append('\n');
        }
    }

}
