/*
 * A RelativeLayout header that inflates a search bar, a centred navigation area, a "more" entry
 * and a title. Its layout depends on a UI type that is fixed at construction. In compact type the
 * search content is centred and the "more" entry is hidden; in default type the search content is
 * left-inset and the "more" entry is shown. Clicks on the search area and the "more" entry are
 * passed to an optional OnSearchViewClickListener. setTipText builds the title text according to
 * the same UI type.
 */
package com.britenia.zanplayer.view.pulltorefesh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.utils.AppUtils;

public class ChannelSearchAllView extends RelativeLayout {

	private Context context;
	private OnSearchViewClickListener onSearchViewClickListener;
	private View navView, searchLayout, moreView;
	private LinearLayout searchContent;
	private TextView titleView;

	/**
	 * Set once in init and read again by setTipText, so the title always matches the layout chosen
	 * at construction.
	 */
	private int uiType;

	public final static int UI_TYPE_DEFAULT = 1;
	public final static int UI_TYPE_COMPACT = 2;

	/**
	 * The XML constructor ignores attrs and always uses the default UI type.
	 */
	public ChannelSearchAllView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null, UI_TYPE_DEFAULT);
	}

	public ChannelSearchAllView(Context context, int uiType) {
		super(context, null);
		init(context, null, uiType);
	}

	public ChannelSearchAllView(Context context) {
		super(context, null);
		init(context, null, UI_TYPE_DEFAULT);
	}

	private void init(Context context, AttributeSet attrs, int uiType) {
		this.context = context;
		this.uiType = uiType;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.fragment_head_search, this, true);
		navView = view.findViewById(R.id.inter_nav);
		searchLayout = view.findViewById(R.id.searchlayout);
		searchContent = (LinearLayout) view.findViewById(R.id.search_content);
		moreView = view.findViewById(R.id.totalLayout);
		titleView = (TextView) view.findViewById(R.id.channel_arrow_title);

		// These casts require that the inflated search_content and searchlayout views sit directly
		// inside a RelativeLayout.
		LayoutParams searchContentParams = (LayoutParams) searchContent.getLayoutParams();
		LayoutParams searchLayoutParams = (LayoutParams) searchLayout.getLayoutParams();
		// Compact example: search content centred with no left margin, a 13 dp right margin on the
		// search layout, and "more" gone. Default example: an 11 dp left margin, vertical
		// centring, no right margin, and "more" visible.
		if (uiType == UI_TYPE_COMPACT) {
			if (searchContentParams != null) {
				searchContentParams.leftMargin = 0;
				searchContentParams.addRule(CENTER_IN_PARENT);
			}
			if (searchLayoutParams != null) {
				searchLayoutParams.rightMargin = AppUtils.dpToPxFromContext(context, 13);
			}
			moreView.setVisibility(View.GONE);
		} else {
			if (searchContentParams != null) {
				searchContentParams.leftMargin = AppUtils.dpToPxFromContext(context, 11);
				searchContentParams.addRule(CENTER_VERTICAL);
			}
			if (searchLayoutParams != null) {
				searchLayoutParams.rightMargin = 0;
			}
			moreView.setVisibility(View.VISIBLE);
		}
		// The navigation view is centred in both UI types, and its params are not null-checked.
		LayoutParams navLayoutParams = (LayoutParams) navView.getLayoutParams();
		navLayoutParams.addRule(CENTER_IN_PARENT);

		setBackgroundResource(R.color.color_comm_bg);

		this.bindClickListeners();
	}

	private void bindClickListeners() {
		// The search area is marked selected only for the length of the callback, and nothing
		// happens when no listener is set.
		searchLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onSearchViewClickListener != null) {
					v.setSelected(true);
					onSearchViewClickListener.onSearchClick();
					v.setSelected(false);
				}

			}
		});
		moreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onSearchViewClickListener != null) {
					// The selected state is applied to the more_right child inside the clicked
					// view rather than to the clicked view itself.
					View v = view.findViewById(R.id.more_right);
					v.setSelected(true);
					onSearchViewClickListener.onMoreClick();
					v.setSelected(false);
				}

			}
		});
	}

	/**
	 * Each call adds another divider, 2 px tall and full width, pinned to the bottom edge.
	 */
	public void addDivider() {
		View divider = new View(getContext());
		divider.setBackgroundResource(R.drawable.devider_catergory);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		divider.setLayoutParams(lp);
		addView(divider, lp);
	}

	/**
	 * Children added without params default to full width and a height of 50 dp.
	 */
	@Override
	public LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPxFromContext(context, 50));
	}

	public void clearNavPadding() {
		navView.setPadding(0, 0, 0, 0);
	}

	public OnSearchViewClickListener getOnSearchViewClickListener() {
		return onSearchViewClickListener;
	}

	public void setOnSearchViewClickListener(OnSearchViewClickListener onSearchViewClickListener) {
		this.onSearchViewClickListener = onSearchViewClickListener;
	}

	/**
	 * Compact type ignores tipText and shows only the search label; default type formats
	 * fragment_more_video with the search label and tipText.
	 */
	public void setTipText(String tipText) {
		if (uiType == UI_TYPE_COMPACT) {
			titleView.setText(getResources().getString(R.string.search_btn_txt));
		} else {
			titleView.setText(getResources().getString(R.string.fragment_more_video, getResources().getString(R.string.search_btn_txt), tipText));
		}
	}

	public interface OnSearchViewClickListener {
		public void onSearchClick();

		public void onMoreClick();
	}

}
