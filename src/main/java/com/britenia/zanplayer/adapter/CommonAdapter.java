/*
 * Generic ListView adapter base that counts and returns items from an optional list and, for each
 * row, gets a CommonViewHolder for the shared layout id and passes it with that row's item to the
 * subclass's convert.
 */
package com.britenia.zanplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<T> mDatas;
    protected int mLayoutId;

    public CommonAdapter(final Context context, final List<T> datas, final int layoutId) {
        mContext = context;
        mDatas = datas;
        mLayoutId = layoutId;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Leaves mDatas null, so getCount reports 0 until setDatas supplies a list.
     */
    public CommonAdapter(final Context context, final int layoutId) {
        mContext = context;
        mLayoutId = layoutId;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list reference and triggers a redraw; passing null empties the view.
     */
    public void setDatas(final List<T> datas) {
        mDatas = datas;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(final int position) {
        // A position outside the list makes List.get throw.
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final CommonViewHolder viewHolder = CommonViewHolder.get(mContext, convertView,
                parent, mLayoutId, position);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();
    }

    /**
     * Fills the holder's views for one row; getView calls it for every row it returns.
     */
    public abstract void convert(CommonViewHolder holder, T item);

}
