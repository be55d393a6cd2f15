/*
 * Screen for browsing albums: a pull-to-refresh list whose header is a ListFilterView and whose
 * rows come from an AlbumsListAdapter. Changing the filter turns the selected map into a query
 * string with buildQuery and hands it to adapter.applyFilter; the adapter's page callbacks hide
 * the loading frame and close the header and footer refresh. A filter given through setFilter
 * before the view exists is kept in pendingFilter and applied, and preselected in the header, once
 * onCreateView builds the view.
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

public class FragmentFilterAlbums extends Fragment implements PullToRefreshBase.IRefreshingListener {

	private IFragmentPageCallback pageCallback = null;
	private PullToRefreshSimpleListView refreshListView = null;
		
	private ListView listView;
	private LinearLayout filterLayout;
	private View loadingFrame;
	private View rootView = null;
	
	private AlbumsListAdapter adapter;
	private ListFilterView filterView;
	
	private Handler handler = new Handler();
	private String pendingFilter = null;
	/**
	 * Passed to the filter view and to onDataItemClick as this screen's filter id.
	 */
	private int filterId = 1;
	
	public FragmentFilterAlbums() {
		super();
	}
	
	public FragmentFilterAlbums(IFragmentPageCallback cb) {
		super();
		this.pageCallback = cb;
	}
	
	/**
	 * Joins entries as key=value pairs separated by &, in map iteration order and without
	 * encoding: {a=1, b=2} may give "a=1&b=2".
	 */
	private String buildQuery(final Map<String, String> query){
		String s = "";
		
		if(Utils.isEmpty(query)){
			return s;
		}
		
		Iterator<String> iterator  = query.keySet().iterator();
		
		while(iterator!=null && iterator.hasNext()){  
			String k = iterator.next();
			s = s + k + "=" + query.get(k) + "&";
		}
		
		// Drops the & left after the last pair.
		if(!TextUtils.isEmpty(s) && s.endsWith("&")){
			s = s.substring(0, s.length() - 1);
		}
		
		return s;
	}
	
	/**
	 * Splits on & and then =, keeping only pairs with exactly two parts: "a=1&b&c=2=3" yields
	 * {a=1}, and "a=" is dropped because split discards the empty trailing part; a repeated key
	 * keeps its last value.
	 */
	public static Map<String, String> parseQuery(String qs) {  
        Map<String, String> requestParams = new HashMap<String, String>(0);  
        if (qs == null || qs.isEmpty()) {  
            return requestParams;  
        }  
        String[] nameValues = qs.split("&");  
        for (int i = 0; i < nameValues.length; i++) {  
            String nameValue = nameValues[i];  
            String[] nameValueStr = nameValue.split("=");  
            if (nameValueStr.length == 2) {  
               requestParams.put(nameValueStr[0], nameValueStr[1]);  
            }  
        }  
        return requestParams;  
    }
	
	private void setupFilterView() {
		filterView = new ListFilterView(getActivity(), filterId);
		// pendingFilter may be null here, which parseQuery turns into an empty map.
		filterView.resetFilter(parseQuery(pendingFilter));
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		filterView.setLayoutParams(params);
		
		// Header added before setAdapter, an order older ListView versions require.
		listView.addHeaderView(filterView);
		listView.setAdapter(adapter);
		
		filterView.setFilterViewClickListener(new ListFilterView.FilterViewClickListener() {			
			@Override
			public void onFilterLoaded(int code) {
				refreshListView.onHeaderRefreshComplete(true, 0);
			}
			
			@Override
			public void onFilterChanged(int id, Map<String, String> s) {
				if (adapter != null) {
					showLoadingFrame();
					// An empty map gives an empty string, which applyFilter treats as keeping the
					// current filter.
					adapter.applyFilter(buildQuery(s));
				}
			}
		});
	}
	
	private void showLoadingFrame(){
		if(loadingFrame != null){
			loadingFrame.setVisibility(View.VISIBLE);		
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Before onCreateView the adapter and filter view do not exist, so the filter is stored and
	 * applied later.
	 */
	public void setFilter(String filterStr){
		if(adapter != null && filterView != null){
			showLoadingFrame();
			adapter.applyFilter(filterStr);
			filterView.setFilterSelection(parseQuery(filterStr), true);
		}else{
			pendingFilter = filterStr;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and reused, so later calls return the same tree with its adapter
		// and loaded pages.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_filter_albums, container, false);
			if(rootView.findViewById(R.id.ll_base)!=null){
				// Pushes content below the status bar by its height.
				rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
			}
			
			refreshListView = (PullToRefreshSimpleListView)rootView.findViewById(R.id.refresh_listview);
			refreshListView.setOnRefreshingListener(this);

			refreshListView.setPullToRefreshEnabled(true);
			refreshListView.setVisibility(View.VISIBLE);
			
			listView = refreshListView.getRefreshableView();
			filterLayout = (LinearLayout)rootView.findViewById(R.id.filter_layout);
			loadingFrame = rootView.findViewById(R.id.initial_loading_frame);
			
			adapter = new AlbumsListAdapter(this);
			setupFilterView();
			
			adapter.setAdapterListener(new AlbumsListAdapter.AdapterListener() {			
				@Override
				public void onItemClick(ShowDataNode item) {
					if(item != null && pageCallback!=null){
						pageCallback.onDataItemClick(filterId, item);
					}	
				}
				
				@Override
				public void onPageLoaded(int page, boolean hasNextPage, int errCode) {
					// Only the first page hides the full-screen loading frame; later pages end at
					// the footer.
					if (page == 1 && loadingFrame != null)
						loadingFrame.setVisibility(View.GONE);
					refreshListView.onHeaderRefreshComplete(true, 0);
					// The footer gets hasNextPage and errCode so it can stop paging or show a
					// failure.
					refreshListView.onFooterRefreshComplete(hasNextPage, errCode);
				}
			});
			
			((ImageButton) rootView.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (pageCallback != null) {
						pageCallback.goBack();
					}					
				}
			});	
			
			((TextView) rootView.findViewById(R.id.textview_title)).setText("专辑库");
			
			// Applies a filter stored by setFilter before the view existed.
			if (pendingFilter != null) {
				showLoadingFrame();
				adapter.applyFilter(pendingFilter);
			}
		}
		
		return rootView;
	}

	@Override
	public void onHeaderRefreshing() {
		// Null reloads page 1 with the current filter.
		adapter.applyFilter(null);
		// When the filter view's loadStatus is nonzero it is reset from its own current selection.
		if(filterView.loadStatus != 0){
			filterView.resetFilter(filterView.getgetFilterSelectIds());
		}
	}

	@Override
	public void onFooterRefreshing() {
		// The adapter keeps the page counter, so this just asks for the next page.
		adapter.loadNextPage();
	}
	
}
