/*
 * Backs a single-line singer list whose rows show an avatar, singer name and album count, with
 * selection tracked as singerId strings. setData supplies the rows, and getView binds them through
 * a cached ViewHolder. In edit mode a row tap flips the checkbox and routes to select or deselect;
 * outside edit mode it goes to onItemClick. The selection methods and removeSelected share data,
 * selectedIds and allSelected and report through the optional AdapterListener.
 */
package com.britenia.zanplayer.business.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 歌手列表adapter
 *
 */
public class SingersSinglelineListAdapter extends BaseAdapter {
    /**
     * 数据
     */
    private ArrayList<ShowDataNode> data = new ArrayList<ShowDataNode>();
    /**
     * 编辑模式
     */
    private boolean editMode;

    /**
     * 选中的item
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * 是否已选中所有
     */
    private boolean allSelected = false;
    /**
     * Built once in the constructor and reused by getView for every new row.
     */
    private LayoutInflater inflater;
    /**
     * May stay null; each notify path checks it, so selection still works silently.
     */
    public AdapterListener listener;

    /**
     * onSelectionChanged follows any selection edit, onDataChanged follows setData, removeSelected
     * and every deselect, and onItemClick reports a tap outside edit mode.
     */
    public interface AdapterListener {
        void onDataChanged();

        void onItemClick(ShowDataNode node);

        void onSelectionChanged();
    }

    private void notifyDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    private void notifySelectionChanged() {
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    public SingersSinglelineListAdapter(Context c) {
        inflater = LayoutInflater.from(c);
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    /**
     * 选中某行
     */
    public void select(String itemId) {
        // TextUtils.isEmpty also catches null, so singers without a singerId can never be selected
        // and selectAll skips them.
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        // The contains check keeps ids unique, so reselecting a singer does not inflate the count.
        if (!selectedIds.contains(itemId)) {
            selectedIds.add(itemId);
        }

        // allSelected becomes true only when distinct ids equal the row count: 3 singers with
        // distinct ids reach it on the third select, but if two share an id only 2 ids exist and
        // it stays false here.
        if (selectedIds != null && data != null) {
            int allCount = data.size();
            if (allCount > 0 && selectedIds.size() == allCount) {
                this.allSelected = true;
            }
        }
        //通知外部
        notifySelectionChanged();
    }

    /**
     * 取消选中某行
     */
    public void deselect(String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        if (selectedIds != null && selectedIds.contains(itemId)) {
            selectedIds.remove(itemId);
        }
        // Cleared even if the id was not selected, so the next toggleSelectAll selects everything;
        // a data change is reported as well.
        this.allSelected = false;

        //通知外部
        notifySelectionChanged();
        //通知外部数据变动
        notifyDataChanged();
    }

    /**
     * 清空选中
     */
    public void clearSelection() {
        // Empties the shared list in place, so any list returned earlier by getSelectedIds becomes
        // empty too.
        if (selectedIds != null) {
            selectedIds.clear();
        }
        this.allSelected = false;
        //通知外部
        notifySelectionChanged();
    }

    /**
     * 全选/全不选
     */
    public void toggleSelectAll() {
        // Chooses by the flag, not by counting ids, so the flag's rules decide which branch runs.
        if (this.allSelected) {
            clearSelection();
        } else {
            selectAll();
        }
    }

    /**
     * 选中所有
     */
    public void selectAll() {
        // Every non-null row goes through select, so the listener hears one callback per such row
        // plus one more below; 3 rows give 4.
        int allCount = data == null ? 0 : data.size();
        for (int i = 0; i < allCount; ++i) {
            ShowDataNode item = data.get(i);
            if (item != null) {
                select(item.singerId);
            }
        }
        // Forced true even if rows were null or lacked ids, so it can be true while fewer ids are
        // held than rows.
        this.allSelected = true;

        //通知外部
        notifySelectionChanged();
    }

    public void setListener(AdapterListener l) {
        listener = l;
    }

    /**
     * The list is kept by reference, so removeSelected later removes from the caller's own list;
     * null empties the list held now. Selected ids are not reset.
     */
    public void setData(ArrayList<ShowDataNode> arrData) {
        if (arrData != null) {
            data = arrData;
        } else {
            data.clear();
        }
        // 数据更新，一定要调用这个
        this.notifyDataSetChanged();
        //通知外部数据变动
        notifyDataChanged();
    }

    /**
     * Only stores the flag; checkboxes appear or hide when rows are next bound.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public ShowDataNode getItem(int position) {
        // Empty data or an out-of-range position gives null instead of throwing.
        if (!Utils.isEmpty(data)) {
            if (position >= 0 && position < data.size()) {
                return data.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position is the row id, so ids shift after removals.
        return position;
    }

    public int getSelectedCount() {
        return selectedIds == null ? 0 : selectedIds.size();
    }

    /**
     * Returns the live list, so edits through it bypass allSelected and the listener.
     */
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelected(String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return false;
        }
        if (selectedIds == null) {
            return false;
        }
        return selectedIds.contains(itemId);
    }

    /**
     * 删除所有已选中对象
     */
    public void removeSelected() {
        if (data == null) {
            return;
        }
        // For each selected id only the first row with that singerId is removed: rows x, y, x with
        // x selected leave y, x. Afterwards the selection is cleared and both the view and the
        // listener are told.
        for (String id : selectedIds) {
            // 找到条目，删除之
            ShowDataNode item = null;
            // The iterator only searches; removal waits until after the break, so the list is not
            // changed while it is walked.
            Iterator<ShowDataNode> iter = data.iterator();
            while (iter.hasNext()) {
                ShowDataNode p = iter.next();
                if (p == null) {
                    continue;
                }
                if (p.singerId != null && p.singerId.equals(id)) {
                    item = p;
                    break;
                }
            }
            if (item != null) {
                data.remove(item);
            }
        }
        // 删除后清空选择状态
        clearSelection();
        // 数据更新，一定要调用这个
        this.notifyDataSetChanged();
        //通知外部数据变动
        notifyDataChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Positions outside the data, and null rows, yield null instead of a view.
        if (position >= 0 && position < data.size()) {
            final ShowDataNode node = data.get(position);
            if (node == null) {
                return null;
            }
            ViewHolder holderObj = null;
            // A new row inflates once and caches its children in a tag; recycled rows reuse that
            // holder, so every child below is reset per bind.
            if (convertView == null) {
                holderObj = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_listview_singer_list_singleline, null);
                holderObj.checkBox = (CheckBox) convertView.findViewById(R.id.choice);
                holderObj.cover = (TXImageView) convertView.findViewById(R.id.image);
                holderObj.title = (TextView) convertView.findViewById(R.id.textview_title);
                holderObj.subtitle = (TextView) convertView
                        .findViewById(R.id.textview_subtitle);
                convertView.setTag(holderObj);
            } else {
                holderObj = (ViewHolder) convertView.getTag();
            }

            // Set in both branches because a recycled row may still show another singer's checked
            // state.
            if (isEditMode()) {
                holderObj.checkBox.setChecked(isSelected(node.singerId));
                holderObj.checkBox.setVisibility(View.VISIBLE);
            } else {
                holderObj.checkBox.setChecked(false);
                holderObj.checkBox.setVisibility(View.GONE);
            }

            // 歌手头像
            holderObj.cover.loadImageWithOptions(node.singerImageUrl, ImageView.ScaleType.CENTER_CROP,
                    R.drawable.pic_round_bkd_default, true);
            holderObj.title.setText(node.singerName);
            // A fixed album-count label followed by albumsTotal.
            holderObj.subtitle.setText("专辑数：" + node.albumsTotal);
            // 条目点击
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEditMode()) {
                        if (v != null) {
                            // The tapped view's tag gives back its holder; the checkbox's current
                            // state picks select or deselect for the captured singerId.
                            ViewHolder holderObj = (ViewHolder) v.getTag();
                            if (holderObj != null && holderObj.checkBox != null) {
                                if (holderObj.checkBox.isChecked()) {
                                    holderObj.checkBox.setChecked(false);
                                    deselect(node.singerId);
                                } else {
                                    holderObj.checkBox.setChecked(true);
                                    select(node.singerId);
                                }
                            }
                        }
                    } else {
                        // 通知外部
                        if (listener != null) {
                            listener.onItemClick(node);
                        }
                    }
                }
            });
            return convertView;
        }
        return null;
    }

    /**
     * Child views of one row, stored as that row view's tag.
     */
    public final static class ViewHolder {
        public int position;
        public CheckBox checkBox;
        public TXImageView cover;
        public TextView title;
        public TextView subtitle;
    }
}
