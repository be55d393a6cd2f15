/*
 * Declares the events a hosted page reports to its host: playback, data and error changes, page
 * visibility and selection, search state, item clicks and title updates, panel state, refresh and
 * back navigation. No call order is fixed here.
 */
package com.britenia.zanplayer.business.mainpage;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;

/**
 * Fragment页面与宿主之间的接口
 */
public interface IFragmentPageCallback
{
    void onPlayStarted();

    void onPlayStopped();

    void onDataChanged();

    void onPageShown();

    void onPageHidden();

    void onSearchOpened();

    void onSearchClosed();

    void onError(String errorMsg);

    void onEmptyData();

    void onDataItemClick(int index, ShowDataNode item);

    void onItemUpdated(int index, String title);

    void onTitleUpdated(int index,String title);

    void onPageSelected(int position);

    void onPanelStateChanged(SlidingUpPanelLayout.PanelState state);

    void onRefresh();

    void goBack();

}
