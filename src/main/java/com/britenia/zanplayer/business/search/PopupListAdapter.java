/*
 * Supplies text rows for a list, each inflated from the popup item layout with its label set. The
 * one-argument constructor fills in two fixed labels. The other keeps the caller's list object, so
 * later changes to that list show on the next redraw.
 */
package com.britenia.zanplayer.business.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlario.android.R;

import java.util.ArrayList;
import java.util.List;

public class PopupListAdapter extends BaseAdapter{
	
	private LayoutInflater inflater = null;
	private List<String> items;
	
	public PopupListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		
		items = new ArrayList<String>();
		items.add("分享给好友");
		items.add("浏览器打开");	
	}
	
	public PopupListAdapter(Context context, List<String> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions.
		return position;
	}
	
	class ViewHolder {
		TextView textView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		View entry = null;
		// Rows are inflated only when no recycled view is offered. A recycled row carries its
		// ViewHolder in the tag, so no view lookup is repeated.
		if(convertView == null){			
			viewHolder = new ViewHolder();
			entry = inflater.inflate(R.layout.item_listview_popupwindow, null);			
			viewHolder.textView=(TextView) entry.findViewById(R.id.textview_popupitem);
			entry.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			entry = convertView;
		}
		//设置文字内容
		viewHolder.textView.setText(items.get(position));
		return entry;
	}
}
