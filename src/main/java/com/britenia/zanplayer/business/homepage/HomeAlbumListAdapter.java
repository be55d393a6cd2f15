/*
 * Feeds a ShowDataNode list to a list view in one of two modes, fixed in the constructor by the ui
 * type. For TYPE_DEFAULT and TYPE_VIDEO, each row is one node, inflated and bound in
 * getListItemView. For TYPE_GRID and TYPE_LIST, the constructor gives the base adapter a row
 * layout with three cell ids, and getCount reports rows rather than nodes. The base adapter's
 * getView then drives the overridden hooks: onColumnCreated caches a GridHolder on each cell, and
 * bindColumn fills it from the node at row times column count plus column. Both modes report taps
 * through the same AdapterListener, passing the tapped node.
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
 * 专辑列表
 */
public class HomeAlbumListAdapter extends CustomerLayoutAdapter {

	/**
	 * Holder for list-mode rows, stored as the row view's tag so that a recycled row skips the
	 * findViewById lookups.
	 */
	public static final class ViewHolder {
		public int          position;
		public TextView     title;
		public TextView     subtitle;
		public TextView     thirdTitle;
	}

	/**
	 * Holder for grid-mode cells, attached as each cell's tag in onColumnCreated and read back in
	 * bindColumn.
	 */
	private static class GridHolder {

		public TXImageView icon;
		public ExpandableEllipsizeText titleView;
		public TextView subtitleView;
	}

	/**
	 * Values passed to the constructor as uiDataType. GRID and LIST select the multi-cell path;
	 * any other value selects one node per row.
	 */
	public static class AdapterUiDataType {
		public static final int TYPE_DEFAULT = 1;    //默认样式，列表样式
		public static final int TYPE_GRID    = 2;    //grid样式
		public static final int TYPE_LIST = 3;
		public static final int TYPE_VIDEO = 4;
	}

	/**
	 * Never null and never reassigned; only setDataList changes its contents.
	 */
	private ArrayList<ShowDataNode> dataList = new ArrayList<>();

	private LayoutInflater    inflater;
	private int               uiType         = AdapterUiDataType.TYPE_DEFAULT;

	public AdapterListener listener;

	/**
	 * Only grid modes need the layout config, and it is applied here so it is in place before any
	 * row is built.
	 */
	public HomeAlbumListAdapter(Context context, int uiDataType) {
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
	 * Null or empty input is ignored and the previous items stay, so this cannot clear the
	 * adapter. Otherwise the list takes arrData's elements and the view is refreshed.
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
	 * In grid modes the count is rows, rounded up. With 7 nodes and a column count of 3, 7/3 = 2,
	 * plus 1 for the remainder, gives 3 rows, the last holding a single cell.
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
	 * Indexes nodes, not rows. Because dataList is never null, an out-of-range position throws
	 * instead of returning null.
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

			view = inflater.inflate(R.layout.listitem_search_song_list, null);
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

		// The listener is replaced on every bind so that a recycled row reports its current node.
		// The listener field is read at click time, so a later setAdapterListener still takes
		// effect.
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

	/**
	 * TYPE_DEFAULT, TYPE_VIDEO and any unknown value fall through to list mode.
	 */
	private boolean isGridUiType() {
		return (uiType == AdapterUiDataType.TYPE_GRID || uiType == AdapterUiDataType.TYPE_LIST);
	}

	private void applyLayoutConfig() {
		if (isGridUiType()) {
			setLayoutId(R.layout.listitem_list_row);
			setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3});
			// Density converts dp to pixels, truncated by the int cast: at density 1.5, the 5
			// becomes 7 and the padding of 4 becomes 6.
			setLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (5f * DeviceUtils.density));
			setItemPadding((int) (DeviceUtils.density * 4f));
		}
	}

	@Override
	public void bindColumn(View connectView, final int position, final int column) {
		if (connectView == null || connectView.getTag() == null) {
			return;
		}

		// Maps a row and cell to a node: row 2, column 1 with 3 columns gives index 7.
		final int index = position * getColumnCount() + column;
		GridHolder holder = (GridHolder) connectView.getTag();

		// Cells past the end of the data in the last row are hidden. Filled cells are set back to
		// VISIBLE because cells are reused.
		if (index < dataList.size()) {
			final ShowDataNode node = getItem(index);
			if (node != null) {
				connectView.setVisibility(View.VISIBLE);
				// Each mode reads different node fields. GRID shows subtitle as the title plus an
				// optional gridSubtitle; LIST shows thirdTitle and hides the subtitle.
				if (uiType == AdapterUiDataType.TYPE_GRID) {
					holder.icon.loadImageWithOptions(node.coverUrl, ImageView.ScaleType.CENTER_CROP,
							R.drawable.pic_bkd_default, true);
					holder.titleView.setText(node.subtitle);
					// Hidden when empty, since a reused cell may still show an earlier node's
					// text.
					if (TextUtils.isEmpty(node.gridSubtitle)) {
						holder.subtitleView.setVisibility(View.GONE);
					} else {
						holder.subtitleView.setText(node.gridSubtitle);
						holder.subtitleView.setVisibility(View.VISIBLE);
					}
				} else if (uiType == AdapterUiDataType.TYPE_VIDEO) {
					holder.icon.loadImageWithOptions(node.videoImageUrl, ImageView.ScaleType.CENTER_CROP,
							R.drawable.pic_bkd_default, true);
					holder.titleView.setText(node.videoTitle);
				} else if (uiType == AdapterUiDataType.TYPE_LIST) {
					holder.icon.loadImageWithOptions(node.iconUrl, ImageView.ScaleType.CENTER_CROP,
							R.drawable.pic_bkd_default, true);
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
		holder.icon = (TXImageView) connectView.findViewById(R.id.item_icon);
		holder.titleView = (ExpandableEllipsizeText) connectView.findViewById(R.id.item_title);
		holder.subtitleView = (TextView) connectView.findViewById(R.id.item_subtitle);

		connectView.setTag(holder);
	}

}
