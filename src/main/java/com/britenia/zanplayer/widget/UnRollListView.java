/*
 * A vertical LinearLayout that shows every item of its adapter as a child at once, with no
 * scrolling. setAdapter moves the data-set observer to the new adapter and rebuilds. The
 * observer's onChanged then rebuilds on every data change. The rebuild reuses existing children as
 * convert views and reports row clicks through OnItemClickListener.
 */
package com.britenia.zanplayer.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 非滚动列表，内容全部展开
 *
 */
public class UnRollListView extends LinearLayout {
    private UnRollListAdapter adapter;
    private ViewGroup container;
    /**
     * Registered only with the current adapter, so changes in a replaced adapter no longer rebuild
     * this view.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            rebuildViews();
        }
    };
    private OnItemClickListener itemClickListener = null;

    public interface OnItemClickListener {
        void onItemClick(ViewGroup parent, View view, int position, long id);
    }

    public UnRollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UnRollListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        container = this;
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * With no adapter, all children are removed. Otherwise the children are trimmed to the item
     * count, each remaining child is offered to getView for reuse, and new children are appended.
     */
    private void rebuildViews() {
        if (adapter == null) {
            removeAllViews();
        } else {
            int childCount = getChildCount();
            final int itemCount = adapter.getCount();
            if (itemCount < childCount) {
                // Removal runs from the end so lower indexes stay valid; for example, 5 children
                // and 3 items removes 4, then 3.
                for (int i = childCount - 1; i >= itemCount; --i){
                    removeViewAt(i);
                }
                childCount = getChildCount();
            }
            for (int i = 0; i < itemCount; ++i) {
                View child;
                if (i < childCount) {
                    View old = getChildAt(i);
                    child = adapter.getView(i, old, this);
                    // A different view returned by the adapter replaces the old child at the same
                    // index.
                    if (child != old) {
                        removeViewAt(i);
                        addView(child, i);
                    }
                } else {
                    child = adapter.getView(i, null, this);
                    addView(child, i);
                }

                // The position is captured per item. Listeners are set again on every rebuild, so
                // clicks always report the current position and adapter id.
                final int position = i;
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(container, child,
                                    position, adapter.getItemId(position));
                        }
                    }
                });
            }
        }
    }

    public void setAdapter(UnRollListAdapter adapter) {
        // The observer is detached from the old adapter before the swap, so it never stays
        // registered with two adapters.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        this.adapter = adapter;

        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataSetObserver);
        }
        rebuildViews();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
