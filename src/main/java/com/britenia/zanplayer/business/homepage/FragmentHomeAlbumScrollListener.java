/*
 * Passes each view-tree scroll change on to the album fragment's bottom check, which may load the
 * next song page.
 */
package com.britenia.zanplayer.business.homepage;

import android.view.ViewTreeObserver;

/** 滚动时检测是否已到底部，以便加载更多 */
class FragmentHomeAlbumScrollListener implements ViewTreeObserver.OnScrollChangedListener {
	final FragmentHomeAlbum album;

	FragmentHomeAlbumScrollListener(final FragmentHomeAlbum album) {
		this.album = album;
	}

	@Override
	public void onScrollChanged() {
		album.loadMoreIfAtBottom();
	}
}
