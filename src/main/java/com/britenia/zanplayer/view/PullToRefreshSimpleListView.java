package com.britenia.zanplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView: pull down at the top refreshes, pull up at the end loads more.
 */
public class PullToRefreshSimpleListView extends PullToRefreshBase<ListView> {

	public PullToRefreshSimpleListView(Context context) {
		super(context);
	}

	public PullToRefreshSimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The XML attributes reach the list (divider, selector ...); the id stays on this view.
		ListView listView = new ListView(context, attrs);
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		int count = list.getCount();
		if (count == 0 || list.getChildCount() == 0) {
			return false;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() == count - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	@Override
	public void setPullToRefreshFooterVisibility(int visibility) {
		if (footerLayout != null) {
			footerLayout.setVisibility(visibility);
		}
	}
}
