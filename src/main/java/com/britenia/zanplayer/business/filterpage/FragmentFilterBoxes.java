/*
 * Shows a pull-to-refresh list whose first header row is a ListFilterView and whose rows come from
 * a BoxesListAdapter. A selection leaves the header as a map of ids, is joined into a
 * "key=value&key=value" string by buildFilterString and handed to the adapter. parseFilterString
 * turns such a string back into a map for the header. A filter sent through applyFilterString
 * before the view exists waits in filterString until onCreateView has built the list. Pull-down
 * and pull-up go to the adapter, and its page-loaded callback closes both refresh indicators.
 */
package com.britenia.zanplayer.business.filterpage;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlario.android.R;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FragmentFilterBoxes extends Fragment implements PullToRefreshBase.IRefreshingListener {
	private IFragmentPageCallback pageCallback = null;

	private	ListView   		listView	 = null;
	private PullToRefreshSimpleListView refreshListView = null;
	private View loadingFrame;

	private BoxesListAdapter			adapter			 = null;
	private LinearLayout    filterLayout = null;
	private Handler 		handler			 = new Handler();
	private String			filterString = null;
	private ListFilterView listFilterView;

	private View rootView = null;
	private int pageType = 4;

	public FragmentFilterBoxes() {
		super();
	}

	/**
	 * Only this constructor sets pageCallback; the no-arg one, which Android uses when it
	 * recreates a fragment, leaves it null, so each use below checks for null first.
	 */
	public FragmentFilterBoxes(IFragmentPageCallback pageCallback) {
		super();
		this.pageCallback = pageCallback;
	}

	/**
	 * Appends key=value plus "&" for each entry, then cuts the last "&": {a=1, b=2} becomes
	 * "a=1&b=2", in the map's iteration order. An empty map yields "", and a null value is written
	 * as the text "null".
	 */
	private String buildFilterString(final Map<String, String> selectIds) {
		String filterString = "";
		if (!Utils.isEmpty(selectIds)) {
			Iterator<String> iterator = selectIds.keySet().iterator();
			while (iterator != null && iterator.hasNext()) {
				String key = iterator.next();
				String value = selectIds.get(key);
				filterString  += (key + "=" + value + "&");
			}
		}

		if (!TextUtils.isEmpty(filterString) && filterString.endsWith("&")) {
			filterString = filterString.substring(0, filterString.length() - 1);
		}

		return filterString;
	}

	/**
	 * Splits on "&", then each piece on "=", keeping only pieces with exactly two parts:
	 * "a=1&b&c=2=3" gives {a=1}, and "a=" is dropped because split discards the trailing empty
	 * part. A null or empty string gives an empty map, and a repeated key keeps its last value.
	 */
	public static Map<String, String> parseFilterString(String filter) {
		Map<String, String> result = new HashMap<String, String>(0);
		if (filter != null && !filter.isEmpty()) {
			String[] cellSplits = filter.split("&");
			for (int i = 0; i < cellSplits.length; i++) {
				String tmp = cellSplits[i];
				String[] keyValues = tmp.split("=");
				if (keyValues.length == 2) {
					result.put(keyValues[0], keyValues[1]);
				}
			}
		}

		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
									   ViewGroup container, Bundle savedInstanceState) {
		// Built once and cached, so later calls return the same view with its header, adapter and
		// listeners intact.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_filter_boxes, container, false);
			if (rootView.findViewById(R.id.ll_base) != null) {
				rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
			}

			refreshListView = (PullToRefreshSimpleListView) rootView.findViewById(R.id.refresh_listview);
			refreshListView.setOnRefreshingListener(this);
			refreshListView.setPullToRefreshEnabled(true);
			refreshListView.setVisibility(View.VISIBLE);

			listView = refreshListView.getRefreshableView();

			filterLayout = (LinearLayout) rootView.findViewById(R.id.filter_layout);
			loadingFrame = rootView.findViewById(R.id.initial_loading_frame);

			// The adapter must exist before initFilterView, which installs it on listView right
			// after adding the header.
			adapter = new BoxesListAdapter(this);
			initFilterView();

			adapter.setAdapterListener(new BoxesListAdapter.AdapterListener() {
				@Override
				public void onItemClick(final ShowDataNode item) {
					if (item != null && pageCallback != null) {
						pageCallback.onDataItemClick(pageType, item);
					}
				}

				@Override
				public void onPageLoaded(int loadedPage, boolean hasNextpage, int errorCode) {
					// Only page one hides the loading frame that showLoadingFrame raised when a
					// filter was applied.
					if (loadedPage == 1) {
						if (loadingFrame != null) {
							loadingFrame.setVisibility(View.GONE);
						}
					}

					// Both indicators are closed on every load, since this one callback ends both
					// a pull-up and a pull-down.
					refreshListView.onFooterRefreshComplete(hasNextpage, errorCode);
					refreshListView.onHeaderRefreshComplete(true, 0);
				}
			});

			ImageButton btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(pageCallback != null) {
						pageCallback.goBack();
					}
				}
			});
			TextView titleView = (TextView) rootView.findViewById(R.id.textview_title);
			titleView.setText("歌单库");

			if (filterString != null) {
				showLoadingFrame();
				adapter.applyFilter(filterString);
			}
		}
		return rootView;
	}

	private void initFilterView() {
		listFilterView = new ListFilterView(getActivity(), pageType);

		// filterString is null unless a filter arrived before the view existed; null parses to an
		// empty map, otherwise the header starts preselected.
		listFilterView.resetFilter(parseFilterString(filterString));
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		listFilterView.setLayoutParams(params);
		listView.addHeaderView(listFilterView);
		listView.setAdapter(adapter);

		listFilterView.setFilterViewClickListener(new ListFilterView.FilterViewClickListener() {
			@Override
			public void onFilterLoaded(int errorCode) {
				refreshListView.onHeaderRefreshComplete(true, 0);
			}

			@Override
			public void onFilterChanged(int filterType, Map<String, String> filterIds) {
				if (adapter != null) {
					showLoadingFrame();
					// filterType is ignored; only the selected ids reach the adapter, joined into
					// one string.
					adapter.applyFilter(buildFilterString(filterIds));
				}

			}
		});
	}

	private void showLoadingFrame() {
		if (loadingFrame != null) {
			loadingFrame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Applies the filter at once if the view exists. Otherwise it keeps the filter for onCreateView
	 * to apply.
	 */
	public void applyFilterString(String appliedFilter) {
		if (adapter != null && listFilterView != null) {
			showLoadingFrame();
			adapter.applyFilter(appliedFilter);
			listFilterView.setFilterSelection(parseFilterString(appliedFilter), true);
		} else {
			filterString = appliedFilter;
		}
	}

	/**
	 * Requires onCreateView to have run, because adapter and listFilterView are used without null
	 * checks.
	 */
	@Override
	public void onHeaderRefreshing() {
		adapter.applyFilter(null);
		// A nonzero loadStatus makes the header reload itself with the selection it already holds.
		if (listFilterView.loadStatus != 0) {
			listFilterView.resetFilter(listFilterView.getgetFilterSelectIds());
		}
	}

	@Override
	public void onFooterRefreshing() {
		// onPageLoaded later closes the footer indicator with the result of this load.
		adapter.loadNextPage();
	}
}
