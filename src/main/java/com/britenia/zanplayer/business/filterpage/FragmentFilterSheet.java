/*
 * Drives a pull-to-refresh list backed by a SheetListAdapter, with a ListFilterView as its first
 * header row. Filter selections move as id maps on the header side and as "key=value&..." strings
 * on the adapter side, converted by buildFilterString and parseFilterString. applyFilterString
 * filters at once when the view is built, or else parks the string in filterString for
 * onCreateView. Unlike the sibling pages, there is no loading frame, and every loaded page closes
 * both refresh indicators.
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

public class FragmentFilterSheet extends Fragment implements PullToRefreshBase.IRefreshingListener {
	private IFragmentPageCallback pageCallback = null;

	private	ListView   		listView	 = null;
	private PullToRefreshSimpleListView refreshListView = null;

	private SheetListAdapter 	adapter			 = null;
	private LinearLayout    filterLayout = null;
	private Handler 		handler			 = new Handler();
	private String			filterString = null;
	private ListFilterView listFilterView;

	private View rootView = null;
	/**
	 * Passed both to the ListFilterView and with each item click to pageCallback, so both sides
	 * see the same page type.
	 */
	private int pageType = 5;

	public FragmentFilterSheet() {
		super();
	}

	/**
	 * The no-arg constructor leaves pageCallback null, which is why the click and back handlers
	 * test it before use.
	 */
	public FragmentFilterSheet(IFragmentPageCallback pageCallback) {
		super();
		this.pageCallback = pageCallback;
	}

	/**
	 * Each entry becomes key=value followed by "&", and the final "&" is then removed; {x=3} gives
	 * "x=3" and an empty map gives "".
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
	 * Keeps only "&"-separated pieces that split into exactly two parts on "="; "x=3&y" yields
	 * {x=3}. Null or "" returns an empty map, never null.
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
		// The block runs only while rootView is null, so the list and its listeners are wired once
		// per fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_filter_song, container, false);
			if (rootView.findViewById(R.id.ll_base) != null) {
				rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
			}

			refreshListView = (PullToRefreshSimpleListView) rootView.findViewById(R.id.refresh_listview);
			refreshListView.setOnRefreshingListener(this);
			refreshListView.setPullToRefreshEnabled(true);
			refreshListView.setVisibility(View.VISIBLE);

			listView = refreshListView.getRefreshableView();

			filterLayout = (LinearLayout) rootView.findViewById(R.id.filter_layout);

			adapter = new SheetListAdapter(this);
			// initFilterView needs listView and adapter set, since it adds the header and then
			// calls setAdapter.
			initFilterView();

			adapter.setListener(new SheetListAdapter.AdapterListener() {
				@Override
				public void onItemClick(ShowDataNode item) {
					if (item != null && pageCallback != null) {
						pageCallback.onDataItemClick(pageType, item);
					}
				}

				@Override
				public void onPageLoaded(int loadedPage, boolean hasNextpage, int errorCode) {
					// No page check here: every load reports hasNextpage and errorCode to the
					// footer and ends any pull-down.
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
            titleView.setText("谱库");

			// initFilterView already preselected the header from this string, so the list and
			// header start from the same filter.
			if (filterString != null) {
				adapter.applyFilter(filterString);
			}
		}
		return rootView;
	}

	private void initFilterView() {
		listFilterView = new ListFilterView(getActivity(), pageType);

		listFilterView.resetFilter(parseFilterString(filterString));
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		listFilterView.setLayoutParams(params);
		listView.addHeaderView(listFilterView);
		// setAdapter comes after addHeaderView, the order older ListView versions require.
		listView.setAdapter(adapter);

		listFilterView.setFilterViewClickListener(new ListFilterView.FilterViewClickListener() {
			@Override
			public void onFilterLoaded(int errorCode) {
				// Ends a pull-down once the header's own data has loaded; errorCode is not used.
				refreshListView.onHeaderRefreshComplete(true, 0);
			}

			@Override
			public void onFilterChanged(int filterType, Map<String, String> filterIds) {
				if (adapter != null) {
					adapter.applyFilter(buildFilterString(filterIds));
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Applies the filter and syncs the header at once if the view exists. Otherwise it keeps the
	 * filter until onCreateView builds the view.
	 */
	public void applyFilterString(String appliedFilter) {
		if (adapter != null && listFilterView != null) {
			adapter.applyFilter(appliedFilter);
			// The header receives the parsed map so its selection matches what the adapter was
			// just given.
			listFilterView.setFilterSelection(parseFilterString(appliedFilter), true);
		} else {
			filterString = appliedFilter;
		}
	}

	/**
	 * Requires onCreateView to have run, because adapter and listFilterView are used without null
	 * checks. A nonzero loadStatus makes the header reset itself with its own current selection.
	 */
	@Override
	public void onHeaderRefreshing() {
		adapter.applyFilter(null);
		if (listFilterView.loadStatus != 0) {
			listFilterView.resetFilter(listFilterView.getgetFilterSelectIds());
		}
	}

	@Override
	public void onFooterRefreshing() {
		// The adapter fetches the next page; its onPageLoaded then closes the footer indicator.
		adapter.loadNextPage();
	}
}
