/*
 * Fetches pages of box entries from the box list endpoint and shows them in a grid of rows, each
 * row holding several boxes with cover, name and hit count. A GET from loadPage returns bytes to
 * the download callback, parseResponse turns them into ShowDataNode objects in pendingItems, and
 * publishRunnable, run through the Handler, appends them to items, refreshes the grid and calls
 * the listener. Starting a load while another is running cancels the older one, and applyFilter
 * clears the grid and starts again from page 1.
 */
package com.britenia.zanplayer.business.filterpage;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlario.android.R;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.CustomerLayoutAdapter;
import com.britenia.zanplayer.view.ExpandableEllipsizeText;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxesListAdapter extends CustomerLayoutAdapter {

	private static class GridPosterHolder {

		TXImageView posterView;

		TextView hitsView;
		
		TextView titleView;
		
	}

	/**
	 * Hooks for the hosting screen: item taps, and the end of each load with the page number,
	 * whether more pages may follow, and 0 or -1 for success or failure.
	 */
	public interface AdapterListener{
		public void onItemClick(final ShowDataNode item);
		public void onPageLoaded(int page, boolean hasNextPage, int errCode);
	}
	
	/**
	 * 临时加载新增数据，供页面加入处理
	 */
	private ArrayList<ShowDataNode> pendingItems;
	
	/**
	 * 所有已经加载的数据，供页面显示使用
	 */
	private ArrayList<ShowDataNode> items;

	/**
	 * Built in the constructor; posts land on that thread's looper, so items is only grown there.
	 */
	private Handler handler;
	
	/**
	 * Page number the next loadNextPage will request.
	 */
	private int page;
	
	FragmentFilterBoxes fragment = null;
	
	public String filterString;

	public AdapterListener pageListener;

	private boolean hasNextPage = true; 
	
	private int errCode = 0;

	public BoxesListAdapter(FragmentFilterBoxes fragment) {
		super(fragment.getActivity());
		pendingItems = new ArrayList<ShowDataNode>();
		items = new ArrayList<ShowDataNode>();
		handler = new Handler();
		page = 1;
		this.fragment = fragment;
		filterString = "";
		configure();
	}
	
	private void configure() {
		// layout parameters
		int padding = (int) (5.0f * DeviceUtils.density);
		// Converted from dp by density: density 3.0 gives 15 px row padding and 12 px item
		// spacing.
		int space = (int) (4.0f * DeviceUtils.density);
		setLayoutId(R.layout.listitem_boxes_list_row);
		// Each row layout holds three item slots that bindColumn addresses by column index.
		setItemIds(new int[] { R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3 });
		setLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, padding);		
		setItemPadding(space);
	}
	
	private boolean isPaged() {
		return true;
	}
	
	private Runnable publishRunnable = new Runnable() { 		
		@Override
		public void run() { 
			// Clears the busy state that loadPage checks before cancelling.
			idle = true;
			// Guarded because the download callback writes this list on another thread.
			synchronized (pendingItems) {
				if (!pendingItems.isEmpty()) {
					items.addAll(pendingItems);
					pendingItems.clear();
				}
			}
			BoxesListAdapter.this.notifyDataSetChanged();
			
			if (pageListener != null) {
				// page was incremented when this load began, so the listener gets the page that
				// was actually requested.
				pageListener.onPageLoaded(page - 1, hasNextPage, errCode);
			}
		} 
	};	
	
	private void parseResponse(byte[] data) {
		try {
			
			String json = new String(data, "UTF-8");
			JSONObject jObject = new JSONObject(json);
			JSONArray items = jObject.getJSONArray("mItems");
			// Fewer than the 15 requested marks the last page; exactly 15 lets the footer ask for
			// more.
			if (items.length() < 15)
				hasNextPage = false;
			else
				hasNextPage = true;

			synchronized (pendingItems) {
				// Starts empty so only this response is appended.
				pendingItems.clear();
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = (JSONObject) items.get(i);

					ShowDataNode node = new ShowDataNode();
					// A missing or wrong-typed key throws here and ends in the catch.
					node.boxId = String.valueOf(o.getInt("boxId"));
					node.boxName = Utils.normalizeString(o.getString("boxName"));
					node.hits = Utils.normalizeString(o.getString("boxHits"));
					node.coverUrl = Utils.normalizeString(o.getString("boxCover"));
					
					node.title = node.boxName;
					
					pendingItems.add(node);					
				}
			}				
			// Success resets errCode from the -1 set in the callback.
			errCode = 0;
			handler.post(publishRunnable);
		} catch (Exception e) {
			e.printStackTrace();
			
			// The publish runs even after an error so the screen can stop its spinners; errCode
			// stays -1.
			handler.post(publishRunnable);
		}
	}
	
	@Override
	public void bindColumn(final View convertView, int index, int columnIndex) {
		if (convertView == null || convertView.getTag() == null)
			return;

		// Flat index into items: row 4 column 2 with 3 columns is item 14.
		final int i = index * getColumnCount() + columnIndex;
		GridPosterHolder holder = (GridPosterHolder) convertView.getTag();

		// Slots past the end are set GONE, hiding the empty cells of a short last row.
		if (i < items.size()) {
			convertView.setVisibility(View.VISIBLE);
			final ShowDataNode item = getItem(i);
			if (item != null) {				
				holder.posterView.loadImageWithOptions(item.coverUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
				holder.titleView.setText(item.boxName);
				holder.hitsView.setText(item.hits);
			}
			
			// Rebound each time since row views are recycled; the click reports the item captured
			// here.
			convertView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (pageListener != null) {
						pageListener.onItemClick(item);
					}					
				}
			});
			
		} else
			convertView.setVisibility(View.GONE);
	}

	@Override
	public void onColumnCreated(View convertView) {
		if (convertView != null) {
			GridPosterHolder holder = new GridPosterHolder();
			holder.posterView = (TXImageView) convertView.findViewById(R.id.item_videoicon);
			holder.hitsView = (TextView) convertView.findViewById(R.id.box_hits);
			holder.titleView = (ExpandableEllipsizeText) convertView.findViewById(R.id.item_title);
			// The holder tag is what bindColumn reads; views without it are never filled.
			convertView.setTag(holder);
		}
	}

	@Override
	public int getCount() {
		if (isPaged()) {
			int count = items != null ? items.size() : 0;
			// Rows round up: 10 items in 3 columns give 3 rows plus 1 for the leftover item, 4.
			int n = count / getColumnCount();
			if (count % getColumnCount() > 0) {
				n += 1;
			}
			return n;
		}
		return items != null ? items.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	Future<ByteBufferList> request = null;
	
	boolean idle = true;
	
	public void loadPage(int page) {
		String url = null;
		
		// The filter string is appended after a literal &, so an empty filter leaves a trailing &.
		url = "https://" + Urls.apiHost + "/box/boxlist?size=15&page=" + String.valueOf(page) + "&" + filterString;

		// Cancels a running load and drops its queued publish and half-built items before starting
		// the new one.
		if (!idle && request != null) {
			request.cancel();
			handler.removeCallbacks(publishRunnable);
			synchronized (pendingItems) {
				pendingItems.clear();
			}
		}
		idle = false;
		
		request = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse res, ByteBufferList result) {
				// Assume failure; only a successful parse sets these back.
				errCode = -1;
				hasNextPage = false;
				if (result == null) {
					handler.post(publishRunnable);
					return;
				}

				byte[] bytes = result.getAllByteArray();
				if (bytes == null || bytes.length == 0) {
					handler.post(publishRunnable);
					return;
				}
				try {
					parseResponse(bytes);
				} catch (Exception ex) {
					ex.printStackTrace();
					handler.post(publishRunnable);
				}
			}
		});
	}

	@Override
	public ShowDataNode getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	void loadNextPage() {		
		// Passes the current page, then advances the counter for the following call.
		loadPage(page++);
	}

	void applyFilter(final String strFilterString) {
		// A null or empty argument keeps the previous filter, so onHeaderRefreshing reloads the
		// same query.
		if (strFilterString != null && !strFilterString.isEmpty()) {
			filterString = strFilterString;
		}
		// The grid is cleared before the new first page arrives.
		items.clear();
		this.notifyDataSetChanged();
		page = 1;
		loadNextPage();
	}
	
	public void setAdapterListener(AdapterListener l){
		pageListener = l;
	}
}
