/*
 * Hosts the MV filter page: a pull-to-refresh list whose first header row is a ListFilterView and
 * whose items come from a VideosListAdapter. A filter string of key=value pairs joined by '&'
 * comes in through applyFilterString. It is passed to the adapter to load results and is parsed
 * into a map that drives the filter rows. A change in the rows comes back as a map, is rebuilt
 * into the same string form and reloads the adapter. Adapter page callbacks and filter-load
 * callbacks close the header and footer refresh indicators.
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

/**
 * 将筛选器和列表集合到Fragment
 */
public class FragmentFilterVideos extends Fragment implements PullToRefreshBase.IRefreshingListener
{
    /**
     * Receives item clicks and back presses; it is null when the no-argument constructor is used,
     * and then both are ignored.
     */
    private IFragmentPageCallback pageCallback = null;
    private PullToRefreshSimpleListView refreshListView = null;
    private ListView listView;
    private LinearLayout filterLayout;
    private View loadingFrame;
    private VideosListAdapter videosAdapter;
    private ListFilterView filterView;
    private Handler handler = new Handler();
    /**
     * Filter string that arrived before the adapter and filter view existed; initFilterView and
     * onCreateView read it once the views are built.
     */
    private String pendingFilterString = null;

    /**
     * Cached so a later onCreateView call returns the same view tree instead of inflating and
     * wiring everything again.
     */
    private View rootView = null;

    /**
     * 6 is the type that ListFilterView.requestFilterData maps to the /video/getfilter endpoint;
     * it is also passed back with every item click.
     */
    private int columnShowType = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public FragmentFilterVideos() {
    }

    public FragmentFilterVideos(IFragmentPageCallback callback) {
        pageCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything inside runs only on the first call. Order matters: initFilterView adds its
        // header to listView, so listView must already be taken from refreshListView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_filter_albums, container, false);
            if (rootView.findViewById(R.id.ll_base) != null) {
                View v = rootView.findViewById(R.id.ll_base);
                // Top padding equal to the status bar height keeps the content below the status
                // bar.
                v.setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
            }
            refreshListView = (PullToRefreshSimpleListView) rootView.findViewById(R.id.refresh_listview);
            refreshListView.setOnRefreshingListener(this);
            refreshListView.setPullToRefreshEnabled(true);
            refreshListView.setVisibility(View.VISIBLE);
            listView = refreshListView.getRefreshableView();

            filterLayout = (LinearLayout) rootView.findViewById(R.id.filter_layout);
            loadingFrame = rootView.findViewById(R.id.initial_loading_frame);

            videosAdapter = new VideosListAdapter(this);

            // Builds the filter header, seeds it from pendingFilterString and attaches the adapter
            // to the list.
            initFilterView();

            videosAdapter.setListener(new VideosListAdapter.AdapterListener() {
                public void onItemClick(ShowDataNode album) {
                    if (album != null) {
                        if (pageCallback != null) {
                            pageCallback.onDataItemClick(columnShowType, album);
                        }
                    }
                }

                // Page 1 is a fresh load after a filter change or pull-down, so it hides the
                // loading frame and ends the header refresh. The footer state is updated for every
                // page with whether more pages exist.
                public void onPageLoaded(int nPage, boolean isHasNextPage, int statusCode) {
                    if (nPage == 1) {
                        if (loadingFrame != null) {
                            loadingFrame.setVisibility(View.GONE);
                        }
                        refreshListView.onHeaderRefreshComplete(true, 0);
                    }
                    refreshListView.onFooterRefreshComplete(isHasNextPage, statusCode);

                }
            });
            ImageButton btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (pageCallback != null) {
                        pageCallback.goBack();
                    }
                }
            });

            TextView textView = (TextView) rootView.findViewById(R.id.textview_title);
            textView.setText("MV");

            // Applies a filter requested before the view existed; the filter rows already received
            // it through initFilterView.
            if (pendingFilterString != null) {
                showLoading();
                videosAdapter.applyFilter(pendingFilterString);
            }
        }
        return rootView;
    }

    /**
     * Before onCreateView has run, only the string is stored. Afterwards the adapter reloads and
     * setFilterSelection with true recolors the existing option views to match, without rebuilding
     * the rows.
     */
    public void applyFilterString(String strFilter) {
        if (videosAdapter == null || filterView == null) {
            pendingFilterString = strFilter;
        } else {
            showLoading();
            videosAdapter.applyFilter(strFilter);
            Map<String, String> mapFilter = parseFilterString(strFilter);
            filterView.setFilterSelection(mapFilter, true);
        }
    }

    private void initFilterView() {
        // The filter view gets the same show type, so it requests the matching filter endpoint;
        // resetFilter starts that request.
        filterView = new ListFilterView(getActivity(), columnShowType);

        Map<String, String> mapFilter = parseFilterString(pendingFilterString);
        filterView.resetFilter(mapFilter);

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        filterView.setLayoutParams(layoutParams);
        // Added as a header before setAdapter so it scrolls with the list as its first row.
        listView.addHeaderView(filterView);
        listView.setAdapter(videosAdapter);

        filterView.setFilterViewClickListener(new ListFilterView.FilterViewClickListener() {

            // filterMap is the view's live selection map; it is turned into the same key=value&...
            // form that applyFilterString accepts.
            @Override
            public void onFilterChanged(int iShowType, Map<String, String> filterMap) {
                // 在此对筛选器的变化进行处理
                if (videosAdapter != null) {
                    showLoading();
                    videosAdapter.applyFilter(buildFilterString(filterMap));
                }
            }

            @Override
            public void onFilterLoaded(int loadStatus) {
                // Ends the header refresh whether the filter data loaded or failed; loadStatus is
                // not checked.
                refreshListView.onHeaderRefreshComplete(true, 0);
            }
        });
    }

    /**
     * Joins the entries as key=value separated by '&' and drops the final '&'; the order follows
     * the map's iteration. Example: {sort=0, area=3} gives "sort=0&area=3", and a null or empty
     * map gives an empty string.
     */
    private String buildFilterString(final Map<String, String> filterMap) {
        String f = "";
        if (!Utils.isEmpty(filterMap)) {
            for (Iterator<String> it = filterMap.keySet().iterator(); it != null && it.hasNext(); ) {
                String key = it.next();
                f += key + "=" + filterMap.get(key) + "&";

            }
        }

        if (!TextUtils.isEmpty(f)) {
            if (f.endsWith("&")) {
                f = f.substring(0, f.length() - 1);
            }
        }
        return f;
    }

    /** 筛选选项的key和value必需一一对应，key间没有重复，并且不能有'='，'&'；如果有的话，是添加筛选信息的处理中对应修改  **/
    /** （这要求在筛选选项的定义处注意，如果key和value有特殊字符，可以先做decoding）  **/
    public static Map<String, String> parseFilterString(String strFilter) {
        // Splits on '&' and then on '=', keeping a segment only if it yields exactly two parts.
        // Example: "sort=0&area=3&x" gives {sort=0, area=3}, while "a=b=c" and "a=" are dropped
        // because split gives three parts and one part. Null or empty input gives an empty map,
        // never null, and a repeated key keeps its last value.
        Map<String, String> mapFilter = new HashMap<String, String>(0);
        if (strFilter != null && !strFilter.isEmpty()) {
            String[] filterSegs = strFilter.split("&");
            for (int i = 0; i < filterSegs.length; ++i) {
                String[] kv = filterSegs[i].split("=");
                if (kv.length == 2) {
                    mapFilter.put(kv[0], kv[1]);
                }
            }
        }

        return mapFilter;
    }

    /**
     * Pull-down handler: passes null to the adapter's applyFilter. Because loadStatus is 0 only
     * after filter JSON reached the mItems array, the filter definitions are requested again only
     * when the last attempt did not get that far.
     */
    @Override
    public void onHeaderRefreshing() {
        // 下拉刷新
        videosAdapter.applyFilter(null);
        if (filterView.loadStatus != 0) {
            Map<String, String> mapFilter = filterView.getgetFilterSelectIds();
            filterView.resetFilter(mapFilter);
        }
    }

    /**
     * Pull-up handler: asks the adapter for the following page; onPageLoaded closes the footer
     * again.
     */
    @Override
    public void onFooterRefreshing() {
        // 加载下一页
        videosAdapter.loadNextPage();
    }

    /**
     * Shows the full loading overlay, which onPageLoaded hides again when page 1 arrives.
     */
    private void showLoading() {
        if (loadingFrame != null) {
            loadingFrame.setVisibility(View.VISIBLE);
        }
    }
}
