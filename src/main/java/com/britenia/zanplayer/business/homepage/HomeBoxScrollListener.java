/*
 * Forwards view tree scroll changes to the box page's checkLoadMore, so reaching the list bottom
 * loads its next page.
 */
package com.britenia.zanplayer.business.homepage;

import android.view.ViewTreeObserver;

class HomeBoxScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    final FragmentHomeBox homeBox;

    HomeBoxScrollListener(final FragmentHomeBox songList) {
        this.homeBox = songList;
    }

    @Override
    public void onScrollChanged() {
        homeBox.checkLoadMore();
    }
}
