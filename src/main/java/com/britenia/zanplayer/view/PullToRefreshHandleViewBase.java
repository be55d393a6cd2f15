/*
 * Adapts the pull-to-refresh base to a ListView by driving LoadingLayout rows added as list header
 * and footer views. The base class calls the pull, refreshing and reset hooks here. The hooks set
 * the inherited headerState and footerState and switch the layout's display, with behaviour picked
 * by the inherited headerMode and footerMode values. When a layout field is null, the refreshing
 * hooks fall back to the superclass. The class also adds the action bar and other header views,
 * maps list positions, and puts a pair of search views into the action bars.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.evlario.android.R;
import com.britenia.zanplayer.utils.AndroidUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.view.pulltorefesh.ChannelSearchAllView;
import com.britenia.zanplayer.view.pulltorefesh.LoadingLayout;

public abstract class PullToRefreshHandleViewBase<T extends ListView> extends
		PullToRefreshAdapterViewBase<T> {

	/**
	 * Set by addHeaderLayout and cleared by removeHeaderView2. When it is null, onHeaderRefreshing
	 * defers to the superclass and the other header hooks do nothing extra.
	 */
	protected LoadingLayout headerLayout;

	/**
	 * Set by addFooterLayout for modes 34 and 36 and cleared by removeFooterView2.
	 */
	protected LoadingLayout footerLayout;

	public PullToRefreshHandleViewBase(Context context) {
		super(context);
	}

	public PullToRefreshHandleViewBase(Context context, int refreshMode) {
		super(context, refreshMode);
	}

	public PullToRefreshHandleViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Two separate instances, because addSearchView places one inside the action bar and the other
	 * in the floating action bar.
	 */
	private ChannelSearchAllView actionBarSearchView, floatingSearchView;

	@Override
	protected void onFooterPullEnd() {
		super.onFooterPullEnd();

		if (footerLayout != null && footerLayout.isShown()) {
			
			// In mode 36 the pull feedback is skipped, so footerState keeps its earlier value,
			// such as the 2 set when the footer was added.
			if (footerMode == 36)
				return;
			
			footerState = 1;
			footerLayout.releaseToRefresh();
		}
	}

	@Override
	protected void onFooterPullStart() {
		super.onFooterPullStart();

		if (footerLayout != null && footerLayout.isShown()) {
			
			if (footerMode == 36)
				return;
			
			footerState = 0;
			footerLayout.pullToRefresh();
		}
	}

	@Override
	protected void onFooterRefreshing() {
		Log.e("ONA", "onFooterRefreshing");
		if (null == footerLayout) {
			super.onFooterRefreshing();
		} else {
			
			// Other footer modes leave the footer as it is. For these three, the base loading view
			// is hidden and any header refresh is stopped, so only one end shows as refreshing.
			if(footerMode == 33 ||
					footerMode == 34 ||
					footerMode == 36){
				if(footerLoadingLayout != null){
					footerLoadingLayout.setVisibility(View.GONE);
				}
				
				if(isHeaderRefreshing()){
					stopHeaderRefreshing();
				}
				
				footerLayout.reset();
				footerLayout.setVisibility(View.VISIBLE);
				Log.e("ONA", "onFooterRefreshing mFooterView VISIBLE");
			}
		}
	}

	@Override
	protected void onFooterReset(boolean loadMore, boolean isSucc) {
		Log.e("ONA", "onFooterReset");
		super.onFooterReset(loadMore, isSucc);
		// The label follows the result: no more pages, then a retry prompt on failure, otherwise
		// the refreshing look.
		if (footerLayout != null) {
			if (!loadMore) {
				footerLayout.showAtLastPage();
			} else if (!isSucc) {
				footerLayout.showRetry();
			} else {
				if(footerMode == 36)
				{
					footerLayout.refreshing();
					footerLayout.setVisibility(View.GONE);
				} else {
					footerLayout.refreshing();
				}

				// An extra load is only asked of the base when more data exists, no footer refresh
				// is running, the footer is attached and the list already has items.
				if (hasMore() && !isFooterRefreshing()
						&& isFooterAttached()
						&& refreshableView != null && refreshListener != null
						&& ((ListView) refreshableView).getCount() > 0) {
					if (requestExtraLoad()) {
						Log.e("ONA", "由于一次不够一屏而引起的一次额外加载！"
								+ ((ListView) refreshableView).getCount());
					}
				}
			}
			
			// This block decides the final visibility and overrides the GONE set above. For
			// example, in mode 36 with loadMore true and isSucc false, the footer shows retry and
			// becomes visible when footerLoadingLayout is null.
			if(footerMode == 36 && loadMore && isSucc){
				footerLayout.setVisibility(View.GONE);
			}else if(footerLoadingLayout != null){
				footerLayout.setVisibility(View.GONE);
				Log.e("ONA", "onFooterReset mFooterView GONE");
			}else{
				footerLayout.setVisibility(View.VISIBLE);
				Log.e("ONA", "onFooterReset mFooterView VISIBLE");
			}
		}
	}

	@Override
	protected void onHeaderPullEnd() {
		super.onHeaderPullEnd();

		if (headerLayout != null && headerLayout.isShown()) {
			headerState = 1;
			headerLayout.releaseToRefresh();
		}
	}

	@Override
	protected void onHeaderPullStart() {
		super.onHeaderPullStart();

		if (headerLayout != null && headerLayout.isShown()) {
			headerState = 0;
			headerLayout.pullToRefresh();
		}
	}

	@Override
	protected void onHeaderReset(boolean loadMore, boolean isSucc) {
		Log.e("ONA", "onHeadrReset");
		super.onHeaderReset(loadMore, isSucc);
		if (headerLayout != null) {
			// Only mode 20 shows end or retry labels in the header. Every other mode hides it and
			// sets it to refreshing.
			if(headerMode == 20){
				if (!loadMore) {
					headerLayout.showAtLastPage();
				} else if (!isSucc) {
					headerLayout.showRetry();
				}
				
				if(headerLoadingLayout != null){
					headerLayout.setVisibility(View.GONE);
					Log.e("ONA", "onHeadrReset mHeaderView GONE");
				}else{
					headerLayout.setVisibility(View.VISIBLE);
					Log.e("ONA", "onHeadrReset mHeaderView VISIBLE");
				}
			}else{
				headerLayout.setVisibility(View.GONE);
				headerLayout.refreshing();
			}
		}
	}

	@Override
	protected void onHeaderRefreshing() {
		if (null == headerLayout) {
			super.onHeaderRefreshing();
		} else {
			if(headerLoadingLayout != null){
				headerLoadingLayout.setVisibility(View.GONE);
			}
			
			if(isFooterRefreshing()){
				stopFooterRefreshing();
			}
			
			// Stamps the start of this header refresh before the layout is shown.
			lastRefreshTime=System.currentTimeMillis();
			headerLayout.reset();
			headerLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void removeFooterView2() {
		super.removeFooterView2();
		if (null != refreshableView && null != footerLayout) {
			// The footer is only removed when it is found in the list and an adapter is set.
			// Clearing the field afterwards makes the later hooks fall back to the superclass.
			if (((ListView) refreshableView).findViewById(R.id.footer_view) != null
					&& ((ListView) refreshableView).getAdapter() != null) { // 有添加footer但忘记移去footer，移去
				((ListView) refreshableView).removeFooterView(footerLayout);
				this.footerLayout = null;
			}
		}

	}

	@Override
	protected void removeHeaderView2() {
		super.removeHeaderView2();
		if (null != refreshableView && null != headerLayout) {
			if (((ListView) refreshableView).findViewById(R.id.header_view) != null) { // 有添加headerlayout但忘记移去headerlayout，移去
				((ListView) refreshableView).removeHeaderView(headerLayout);
				this.headerLayout = null;
			}
		}
	}

	@Override
	protected void addFooterLayout(Context context, View oriLoadingView) {
		// Mode 33 uses the superclass footer. Modes 34 and 36 build their own clickable
		// LoadingLayout. Any other value creates no footer.
		if (footerMode == 33) {
			super.addFooterLayout(context, oriLoadingView);
		} else if(footerMode == 34){
			footerLayout = new LoadingLayout(context, 33,
					pullLabel, refreshingLabel, retryLabel);
			footerLayout.setId(R.id.footer_view);
			footerLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onFooterClick(footerLayout);
				}
			});
			measureView(footerLayout); // measure first so its height is known
			scrollDistance.footerHeight =footerLayout.getMeasuredHeight();
			if (null != refreshableView) {
				// The view is only added while the list has no adapter. A footer added later must
				// be attached elsewhere, or isFooterAttached stays false.
				if (((ListView) refreshableView).getAdapter() == null) {
					((ListView) refreshableView).addFooterView(footerLayout);
				}
			}
		} else if(footerMode == 36){
			footerLayout = new LoadingLayout(context, 36, "", "", "");
			footerLayout.setId(R.id.footer_view);
			footerLayout.reset();
			// Starts hidden with footerState 2. The pull hooks skip mode 36, so that state remains
			// until a reset or refresh changes it.
			footerState = 2;
			
			footerLayout.setVisibility(View.GONE);
			if (refreshableView != null) {
				if (((ListView) refreshableView).getAdapter() == null) {
					((ListView) refreshableView).addFooterView(footerLayout);
				}
			}
			
			footerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFooterClick(footerLayout);
				}
			});
		}
	}

	@Override
	protected void addHeaderLayout(Context context, View oriLoadingView) {
		// Outside mode 20, a hidden mode-17 header is added only when oriLoadingView is non-null.
		if (headerMode != 20) {
			super.addHeaderLayout(context, oriLoadingView);
			if (null != oriLoadingView) {
				headerLayout = new LoadingLayout(context,
						17);
				headerLayout.setId(R.id.header_view);
				headerLayout.setVisibility(View.GONE);
				if (refreshableView != null) {
					if (((ListView) refreshableView).getAdapter() == null) {
						((ListView) refreshableView).addHeaderView(headerLayout);
					}
				}
			}
		} else {
			// Mode 20 requires a list with no header views. For example, if addActionBar has
			// already added the action bar, this branch shows a toast instead.
			if (null != refreshableView && ((ListView) refreshableView).getHeaderViewsCount() <= 0) {
				headerLayout = new LoadingLayout(context, 20,
						"", "", "");
				headerLayout.setId(R.id.header_view);
				headerLayout.reset();
				((ListView) refreshableView).setStackFromBottom(true);
				headerState = 2;
				headerLayout.setVisibility(View.GONE);
				if (refreshableView != null) {
					if (((ListView) refreshableView).getAdapter() == null) {
						((ListView) refreshableView).addHeaderView(headerLayout);
					}
				}
				
				headerLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onHeaderClick(headerLayout);
					}
				});
			} else {
				CommonToast.show(getContext(), "HeaderView已经存在！", Toast.LENGTH_SHORT);
			}			
		}
	}

	@Override
	protected void resetListPosition() {
		if (refreshableView == null) {
			return;
		}

		// As defined here, getHeaderPosition(false) returns 0 or -1, and the clamp turns both into
		// position 0.
		int headerposition = getHeaderPosition(false);
		if (headerposition < 0)
			headerposition = 0;
		((ListView) refreshableView).scrollTo(0, 0);
		((ListView) refreshableView).setSelectionFromTop(headerposition, 0);
	}

	public View getFooterView() {
		if (refreshableView != null && footerLayout != null) {
			// Looks the id up inside the list, so the result is null when the footer is not part
			// of it.
			return ((ListView) refreshableView).findViewById(footerLayout.getId());
		}
		return null;
	}

	/***
	 * 获取列表头部层次 0 header layout不存在 1 header layout存在，但不可见
	 * 2 header layout存在且可见
	 * 
	 * @return 0 不可见，>0可见
	 */
	@Override
	protected int getListHeaderState() {
		// The result depends on the action bar being inside the list, not on the header layout. It
		// is 1 when the first visible row lies past the header-view count and 2 otherwise.
		if (refreshableView != null) {
			if(actionBar != null && 
			((ListView) refreshableView).findViewById(actionBar.getId()) != null) {
					if (((ListView) refreshableView).getFirstVisiblePosition() > getHeaderPosition(true)) {
						return 1;
					}
					return 2;
			}
		}
		return 0;
	}

	public void setListSelectionFromTop(int position, int y) {
		if (refreshableView != null) {
			((ListView) refreshableView).setSelectionFromTop(position, y);
		}
	}

	public void scrollByItems(int items) {
		if (refreshableView != null) {
			int topposition = ((ListView) refreshableView).getFirstVisiblePosition();
			// For example, with first visible 10 and items 3 the list selects 7. With first
			// visible 3 or less it jumps to the top.
			if (topposition > items) {
				((ListView) refreshableView).setSelection(topposition - items);
			} else {
				((ListView) refreshableView).setSelectionFromTop(0, 0);
			}
		}
	}

	public void smoothScrollToPosition2(int position) {
		if (refreshableView != null) {
			((ListView) refreshableView).smoothScrollToPosition(position);
		}
	}

	@Override
	public void setFooterText(String footerTxt) {
		super.setFooterText(footerTxt);
	}

	/***
	 * 判断列表是否可以继续下拉
	 */
	@Override
	public boolean canPullDown() {
		// Pulling is refused near the top while the first child's top plus the fit height is at
		// least 0. For example, a top of -40 with a fit height of 60 gives 20, so the method
		// returns false.
		if (actionBar.hasViewState()
				&& ((ListView) refreshableView).getFirstVisiblePosition() <= ((ListView) refreshableView)
						.getHeaderViewsCount() + 1) {
			View childView = ((ListView) refreshableView).getChildAt(0); // 第一个view
			if (childView != null
					&& childView.getTop() + actionBar.getFitHeight() >= 0) {
				return false;
			}
		}
		return true;
	}

	public boolean addActionBar() {
		// Headers can only be added when AndroidUtils allows it after an adapter or no adapter is
		// set yet. The id check stops a second add, but the list is rebound on every successful
		// call.
		if (refreshableView != null && actionBar != null
				&& (AndroidUtils.canAddHeaderAfterAdapter() || ((ListView) refreshableView).getAdapter() == null)) {
			if (((ListView) refreshableView).findViewById(actionBar.getId()) == null) {
				((ListView) refreshableView).addHeaderView(actionBar);
			}
			actionBar.bindListView(refreshableView);
			return true;
		}
		return false;
	}

	public boolean addListHeaderView(View child) {
		if (refreshableView != null && child != null
				&& (AndroidUtils.canAddHeaderAfterAdapter() || ((ListView) refreshableView).getAdapter() == null)) {
			if (((ListView) refreshableView).findViewById(child.getId()) == null) {
				((ListView) refreshableView).addHeaderView(child);
			}
			return true;
		}
		return false;
	}

	@Override
	public void applyTheme(String themeUrl) {
		super.applyTheme(themeUrl);
		// The theme URL reaches the header only when the base header loading layout also exists.
		if (themeEnabled) {
			if (headerLayout != null && headerLoadingLayout != null) {
				headerLayout.setThemeUrl(currentThemeUrl);
			}
		}
	}

	@Override
	protected boolean isFooterAttached() {
		if (refreshableView != null) {
			// Both attachment checks also require an adapter, so a layout added before setAdapter
			// reports false until one is set.
			if (footerLayout != null && ((ListView) refreshableView).findViewById(footerLayout.getId()) != null
					&& ((ListView) refreshableView).getAdapter() != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isHeaderAttached() {
		if (refreshableView != null) {
			if (headerLayout != null &&
			((ListView) refreshableView).findViewById(headerLayout.getId()) != null
					&& ((ListView) refreshableView).getAdapter() != null) {
				return true;
			}
		}
		return false;
	}

	public int getHeaderPosition(boolean isNeedHide) {
		if (isActionBarEnabled()
				&& actionBar != null
				&& actionBar.hasViewState()) // 顶部Header是否存在
		{
			// The result is -1 without an action bar view state. Otherwise it is the header-view
			// count or 0, depending on isNeedHide.
			return (isNeedHide) ? ((ListView) refreshableView).getHeaderViewsCount() : 0;
		}
		return -1;
	}

	public int indexOfListChild(View cView) {
		if (refreshableView != null && cView != null) {
			// Compares identity against getChildAt for each index and returns -1 when nothing
			// matches or an argument is null.
			for (int i = 0; i < ((ListView) refreshableView).getCount(); i++) {
				if (cView == ((ListView) refreshableView).getChildAt(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	// /////////////////总搜索需要在ActionBar上也有显示//////////////////////
	public void addSearchView(String tipText, int ui,
			ChannelSearchAllView.OnSearchViewClickListener listener) {
		
		// Must run first so actionBar and floatingActionBar exist before the views are added to
		// them.
		ensureActionBars();
		
		actionBarSearchView = new ChannelSearchAllView(viewContext, ui);
		actionBarSearchView.setTipText(tipText);
		actionBarSearchView.setOnSearchViewClickListener(listener);

		floatingSearchView = new ChannelSearchAllView(viewContext, ui);
		floatingSearchView.clearNavPadding();
		floatingSearchView.addDivider();
		floatingSearchView.setTipText(tipText);
		floatingSearchView.setOnSearchViewClickListener(listener);

		if (hasFloatingActionBar()) {
			floatingActionBar.addMeasuredViewInLayout(floatingSearchView,
					floatingSearchView.generateDefaultLayoutParams());
		}

		// The in-list search view is only added when the action bar could be attached. The
		// floating one is only added when a floating action bar exists.
		if (addActionBar()) {
			actionBar.addMeasuredView(actionBarSearchView);
		}
	}
}
