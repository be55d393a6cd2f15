/*
 * Feeds a ShowDataNode list to a list view. TYPE_DEFAULT gives one node per row, bound in
 * getListItemView, while TYPE_GRID, TYPE_VIDEO and TYPE_LIST all use the base adapter's multi-cell
 * rows. For the cell modes, the constructor sets a row layout with two cell ids, and getCount
 * returns rows rounded up. onColumnCreated caches a GridHolder on each cell, and bindColumn fills
 * it from the node at row times column count plus column, choosing fields and placeholder image by
 * mode. Row and cell taps both reach the same AdapterListener with the tapped node.
 */
package com.britenia.zanplayer.business.homepage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.view.CustomerLayoutAdapter;
import com.britenia.zanplayer.view.ExpandableEllipsizeText;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;

/**
 * 视频列表
 */
public class HomeVideoListAdapter extends CustomerLayoutAdapter {

	/**
	 * Holder for TYPE_DEFAULT rows, stored as the row view's tag so a recycled row skips the
	 * lookups.
	 */
	public static final class ViewHolder {
		public int          position;
		public TextView     title;
		public TextView     subtitle;
		public TextView     thirdTitle;
	}

	/**
	 * Cell holder set up in onColumnCreated; hitsView and durationView are filled only in
	 * TYPE_VIDEO.
	 */
	private static class GridHolder {

		public TXImageView icon;
		public TextView hitsView;
		public TextView durationView;
		public ExpandableEllipsizeText titleView;
		public TextView subtitleView;
	}

	/**
	 * Here TYPE_VIDEO also selects the cell path, so only TYPE_DEFAULT or an unknown value gives
	 * one node per row.
	 */
	public static class AdapterUiDataType {
		public static final int TYPE_DEFAULT = 1;    //默认样式，列表样式
		public static final int TYPE_GRID = 2;      //两列grid样式
		public static final int TYPE_VIDEO = 4;      //视频 item 样式
		public static final int TYPE_LIST = 3;
	}

	/**
	 * Never null and never reassigned; only setDataList changes its contents.
	 */
	private ArrayList<ShowDataNode> dataList = new ArrayList<>();

	private LayoutInflater    inflater;
	private int               uiType         = AdapterUiDataType.TYPE_DEFAULT;

	public AdapterListener listener;

	/**
	 * The cell layout is configured here, before any row is built, and only for the cell modes.
	 */
	public HomeVideoListAdapter(Context context, int uiDataType) {
		super(context);
		inflater = LayoutInflater.from(context);
		uiType = uiDataType;

		if (isGridUiType()) {
			applyLayoutConfig();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setAdapterListener(AdapterListener listener) {
		this.listener = listener;
	}

	public interface AdapterListener {
		void onItemClick(ShowDataNode item);
	}

	/**
	 * Null or empty input is ignored and the old items stay, so the adapter cannot be cleared this
	 * way. Otherwise the contents are replaced and the view refreshed.
	 */
	public void setDataList(ArrayList<ShowDataNode> arrData) {
		if (arrData == null || arrData.isEmpty()) {
			return;
		}

		dataList.clear();
		dataList.addAll(arrData);

		notifyDataSetChanged();
	}

	/**
	 * Cell modes count rows, rounded up: 5 nodes with a column count of 2 give 5/2 = 2, plus 1 for
	 * the remainder, 3 rows.
	 */
	@Override
	public int getCount() {
		if (isGridUiType()) {
			int count = (dataList == null) ? 0 : dataList.size();
			int adapterCount = count / getColumnCount();

			if (count % getColumnCount() > 0) {
				adapterCount++;
			}

			return adapterCount;

		} else {
			return (dataList != null) ? dataList.size() : 0;
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (isGridUiType()) {
			return super.getView(position, view, parent);
		} else {
			return getListItemView(position, view, parent);
		}
	}

	/**
	 * Indexes nodes, not rows. Because dataList is never null, an out-of-range position throws.
	 */
	@Override
	public ShowDataNode getItem(int position) {
		return (dataList != null) ? dataList.get(position) : null;
	}

	/**
	 * Returns null for a position outside the list or for a null node.
	 */
	private View getListItemView(int position, View contentView, ViewGroup parent) {
		if (position < 0 || position >= dataList.size()) {
			return null;
		}

		final ShowDataNode node = dataList.get(position);
		if (node == null) {
			return null;
		}

		View               view    = contentView;
		ViewHolder holder;

		if (contentView == null) {
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.item_listview_home_detail_videolist, null);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
			holder.thirdTitle = (TextView) view.findViewById(R.id.threetitle);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}
		holder.position = position;

		holder.title.setText(node.title);
		holder.subtitle.setText(node.subtitle);
		holder.thirdTitle.setText(node.thirdTitle);

		// Replaced on every bind so a recycled row reports its current node, with the listener
		// field read at click time.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(node);
				}
			}
		});

		return view;
	}

	private boolean isGridUiType() {
		return (uiType == AdapterUiDataType.TYPE_GRID ||
				uiType == AdapterUiDataType.TYPE_VIDEO ||
				uiType == AdapterUiDataType.TYPE_LIST);
	}

	/**
	 * At density 3, the int casts give a spacing of 15 px and a cell padding of 12 px.
	 */
	private void applyLayoutConfig() {
		if (isGridUiType()) {
			setLayoutId(R.layout.listitem_list_row_video);
			setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2});
			setLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (5f * DeviceUtils.density));
			setItemPadding((int) (DeviceUtils.density * 4f));
		}
	}

	@Override
	public void bindColumn(View connectView, final int position, final int column) {
		if (connectView == null || connectView.getTag() == null) {
			return;
		}

		// Maps a row and cell to a node: row 3, column 1 with 2 columns gives index 7.
		final int index = position * getColumnCount() + column;
		GridHolder holder = (GridHolder) connectView.getTag();

		// Cells past the last node are hidden. Filled cells are set back to VISIBLE because cells
		// are reused.
		if (index < dataList.size()) {
			final ShowDataNode node = getItem(index);
			if (node != null) {
				connectView.setVisibility(View.VISIBLE);
				// GRID shows subtitle as the title and shows gridSubtitle only when it is
				// non-empty, hiding it otherwise so a reused cell drops old text.
				if (uiType == AdapterUiDataType.TYPE_GRID) {
					holder.icon.loadImageWithOptions(node.coverUrl, ImageView.ScaleType.CENTER_CROP,
							R.drawable.pic_bkd_default, true);
					holder.titleView.setText(node.subtitle);
					if (TextUtils.isEmpty(node.gridSubtitle)) {
						holder.subtitleView.setVisibility(View.GONE);
					} else {
						holder.subtitleView.setText(node.gridSubtitle);
						holder.subtitleView.setVisibility(View.VISIBLE);
					}
				} else if (uiType == AdapterUiDataType.TYPE_VIDEO) {
					// TYPE_VIDEO fills title, hits and duration, uses its own empty-video
					// placeholder, and leaves subtitleView as it was.
					holder.icon.loadImageWithOptions(node.videoImageUrl, ImageView.ScaleType.CENTER_CROP,
							R.drawable.bg_empty_video, true);
					holder.titleView.setText(node.videoTitle);
					holder.hitsView.setText(node.hits);
					holder.durationView.setText(node.videoDuration);
				} else if (uiType == AdapterUiDataType.TYPE_LIST) {
					// TYPE_LIST shows thirdTitle over a round placeholder and hides the subtitle.
					holder.icon.loadImageWithOptions(node.iconUrl, ImageView.ScaleType.CENTER_CROP,
							R.drawable.pic_round_bkd_default, true);
					holder.titleView.setText(node.thirdTitle);
					holder.subtitleView.setVisibility(View.GONE);
				}

				connectView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onItemClick(node);
						}
					}
				});
			}
		} else {
			connectView.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run before bindColumn for a cell, because bindColumn returns early when the tag is
	 * missing.
	 */
	@Override
	public void onColumnCreated(View connectView) {
		if (connectView == null) {
			return;
		}

		GridHolder holder = new GridHolder();
		holder.icon = (TXImageView)connectView.findViewById(R.id.item_icon);
		holder.hitsView = (TextView)connectView.findViewById(R.id.video_hits);
		holder.durationView = (TextView)connectView.findViewById(R.id.duration);
		holder.titleView = (ExpandableEllipsizeText)connectView.findViewById(R.id.item_title);
		holder.subtitleView = (TextView)connectView.findViewById(R.id.item_subtitle);

		connectView.setTag(holder);
	}

}
