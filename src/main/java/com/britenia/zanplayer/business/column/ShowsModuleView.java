/*
 * Lays out a grid of ShowTemplateView cells row by row and later fills them with show data.
 * buildGrid adds one inflated horizontal row per requested row, each holding column cells of equal
 * computed width, and records every cell in templateViews in row-major order. bindShows then gives
 * the i-th show to the i-th recorded cell. setContentHorizontalPadding has to be called before
 * buildGrid, because the padding is read there for the view's own padding and for the cell width.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evlario.android.R;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.config.AppConfig;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 整合展现专辑模块Template的Module
 * 
 */
public class ShowsModuleView extends LinearLayout {
	public static final String TAG = "ShowsModuleView";

	private Context context = null;
	private LayoutInflater inflater = null;

	// 模式-模块内部的展示效果
	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;

	private int contentHorizontalPadding;
	/**
	 * Cells in insertion order: row 0 left to right, then row 1, and so on; bindShows depends on
	 * this order.
	 */
	private ArrayList<ShowTemplateView> templateViews = new ArrayList<ShowTemplateView>();
	/**
	 * Copy of the list last passed to bindShows with data, possibly shuffled; null until then.
	 */
	private List<ShowDataNode> shows;

	public ShowsModuleView(Context context) {
		super(context);
	}

	public void buildGrid(Context context, IFragmentPageCallback callback,
			int columnShowType, int row, int column) {
		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(contentHorizontalPadding, 0, contentHorizontalPadding,
				0);
		// this.context is assigned only from a MainActivity, and it feeds the inflater and every
		// cell created below.
		if (context instanceof MainActivity) {
			this.context = (MainActivity) context;
		}
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int adOffset = AppConfig.densityPadding;
		// The width left after outer padding and the gaps between cells, split evenly; e.g. screen
		// 1080, padding 20, densityPadding 10, 3 columns: (1080 - 40 - 20) / 3 = 340.
		int wid = (DeviceUtils.screenWidth - contentHorizontalPadding * 2
				- adOffset * (column - 1))
				/ column;

		for (int i = 0; i < row; i++) {
			LinearLayout horizontalLayout = null;
			horizontalLayout = (LinearLayout) inflater.inflate(
					R.layout.view_module_shows_row, null);
			this.addView(horizontalLayout);
			for (int j = 0; j < column; j++) {
				LayoutParams param = null;
				// Item mode per columnShowType: MODE_1 gives 1, MODE_2 gives 3, MODE_3 gives 2, 5
				// gives 4, 4 gives 6, 6 gives 5; for MODE_0 or any other value init is not called.
				ShowTemplateView temp = new ShowTemplateView(this.context);
				// map the column show type to the template's item mode
				if (columnShowType == MODE_1) {
					temp.init(this.context, callback, 1,
							columnShowType);
				} else if (columnShowType == MODE_2) {
					temp.init(this.context, callback, 3,
							columnShowType);
				} else if (columnShowType == MODE_3) {
					temp.init(this.context, callback, 2,
							columnShowType);
				}else if (columnShowType == 5) {
		  		    temp.init(this.context, callback, 4,
		  			    columnShowType);
		  	    }else if (columnShowType == 4) {
		  		    temp.init(this.context, callback, 6,
		  			    columnShowType);
		  	    }else if (columnShowType == 6) {
		  		    temp.init(this.context, callback, 5,
		  			    columnShowType);
		  	    }

				param = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				param.weight = 1;
					// Half a gap on each inner side, so two neighbours are densityPadding apart,
					// matching the adOffset term in the width; with one column the j == 0 branch
					// wins and the cell gets only a right margin.
					if (j == 0) {
						param.leftMargin = 0;
						param.rightMargin = AppConfig.densityPadding/2;
					} else if (j == column - 1) {
						param.leftMargin = AppConfig.densityPadding/2;
						param.rightMargin = 0;
					} else {
						param.leftMargin = AppConfig.densityPadding/2;
						param.rightMargin = AppConfig.densityPadding/2;
					}
				param.width = wid;
				horizontalLayout.addView(temp, param);
				templateViews.add(temp);
			}
		}
	}

	/**
	 * 绑定专辑数据
	 * 
	 * @param arrShows
	 * @param bChangeDate
	 *            是否调整数据排序顺序,true-将数据随机排序后再绑定
	 */
	public void bindShows(ArrayList<ShowDataNode> arrShows, boolean bChangeDate) {
		// Null or empty input leaves the current bindings and the stored shows untouched.
		if (arrShows == null || arrShows.isEmpty())
			return;
		int i = 0;
		// Copying keeps the shuffle below from reordering the caller's list.
		shows = new ArrayList<ShowDataNode>(arrShows);
		// Shuffles only when there are more shows than cells, so e.g. 10 shows over 6 cells show a
		// random 6; with 6 or fewer shows the given order is kept.
		if (bChangeDate && shows.size() > 0 && shows.size() > templateViews.size()) {
			Collections.shuffle(shows);
		}
		// Binds min(shows, cells) cells; with 4 shows and 6 cells the last 2 cells keep whatever
		// they showed before.
		for (ShowTemplateView template : templateViews) {
			if (i < shows.size()) {
				template.bindData(shows.get(i));
				i++;
			} else {
				break;
			}
		}
	}

	List<ShowDataNode> getListShowNodes() {
		// Returns the order as bound, so entry i matches cell i for every i below the cell count.
		return shows;
	}

	/**
	 * 设置内容区域的水平边距
	 */
	public void setContentHorizontalPadding(int padding) {
		// Negative values become 0; the value only affects grids built after this call.
		this.contentHorizontalPadding = Math.max(0, padding);
	}
    public ShowsModuleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public ShowsModuleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
