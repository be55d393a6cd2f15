package com.britenia.zanplayer.business.column;

import android.content.Context;

import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;

/**
 * A column block on a main page: set up with the column id (position) and its show type, then
 * refreshed when the network comes back.
 */
public interface IColumnTemplate {
    void refresh();

    void initWithUrl(Context context, IFragmentPageCallback callback, int position, int showType, String query);

    void init(Context context, IFragmentPageCallback callback, int position, int showType);
}
