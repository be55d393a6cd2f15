/*
 * Backs a single-line list of boxes whose rows show a cover, box name, song count and an optional
 * more button, with selection tracked as int box ids where 0 means no id. setData supplies the
 * rows; getView binds them through a cached ViewHolder that also keeps the bound BoxModel. In edit
 * mode a row tap flips the checkbox and routes to select or the private deselect, otherwise it
 * goes to onItemClick, while the more button reports onMoreClick with position and model in either
 * mode. The selection methods share data, selectedIds and allSelected and report through the
 * optional AdapterListener.
 */
package com.britenia.zanplayer.business.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 单行的盒子列表
 *
 */
public class BoxListSinglelineListAdapter extends BaseAdapter {
    /**
     * Fixed for the adapter's life; when true every row gets a left padding of 4 times
     * DeviceUtils.density pixels and zero elsewhere.
     */
    private final boolean compactPadding;
    /**
     * 数据
     */
    private ArrayList<BoxModel> data = new ArrayList<BoxModel>();
    /**
     * 编辑模式
     */
    private boolean editMode;

    /**
     * 选中的item
     */
    private ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    /**
     * 是否已选中所有
     */
    private boolean allSelected = false;
    /**
     * 是否隐藏更多按钮
     */
    public boolean hideMoreButton = false;
    /**
     * Built once in the constructor and reused by getView for every new row.
     */
    private LayoutInflater inflater;
    /**
     * May stay null; row taps of both kinds then do nothing, and notifications are skipped.
     */
    public AdapterListener listener;

    /**
     * Adds onMoreClick, which receives the row position and model from the more button.
     */
    public interface AdapterListener {
        void onDataChanged();

        void onItemClick(BoxModel node);

        void onSelectionChanged();

        void onMoreClick(int index, BoxModel node);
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

    public BoxListSinglelineListAdapter(Context c) {
        // Uses normal padding.
        this(c, false);
    }

    public BoxListSinglelineListAdapter(Context c, boolean compactPadding) {
        inflater = LayoutInflater.from(c);
        this.compactPadding = compactPadding;
    }

    /**
     * 取消选中某行
     */
    private void deselect(int boxId) {
        // 0 counts as no id, so such boxes are never selected or deselected.
        if (boxId == 0) {
            return;
        }
        if (selectedIds != null && selectedIds.contains(boxId)) {
            // Removal goes through indexOf because remove with an int argument removes by
            // position: with ids [7, 3], deselect(3) removes index 1, whereas remove(3) would
            // throw an index error.
            selectedIds.remove(selectedIds.indexOf(boxId));
        }
        // Private and reached only from a row tap; it always clears allSelected and reports both a
        // selection and a data change.
        this.allSelected = false;
        notifySelectionChanged();
        notifyDataChanged();
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    /**
     * 选中某行
     */
    public void select(int boxId) {
        // A box id of 0 is ignored, so selectAll skips rows whose boxId is 0.
        if (boxId == 0) {
            return;
        }
        // The contains check keeps ids unique, so reselecting does not inflate the count.
        if (!selectedIds.contains(boxId)) {
            selectedIds.add(boxId);
        }

        // allSelected turns true only when the distinct id count equals the row count: 4 rows with
        // ids 1 to 4 reach it on the fourth select, but two rows sharing an id keep it false here.
        if (selectedIds != null && data != null) {
            int allCount = data.size();
            if (allCount > 0 && selectedIds.size() == allCount) {
                this.allSelected = true;
            }
        }
        //通知外部
        notifySelectionChanged();
    }

    public void setListener(AdapterListener l) {
        listener = l;
    }

    /**
     * Keeps the caller's list by reference, so removeSelected later shrinks that same list; null
     * empties the list held now. The selection is not reset, so old ids stay selected.
     */
    public void setData(ArrayList<BoxModel> arrData) {
        if (arrData != null) {
            data = arrData;
        } else {
            data.clear();
        }
        // 数据更新，一定要调用这个
        this.notifyDataSetChanged();
        //通知列表变动
        notifyDataChanged();
    }

    /**
     * Only stores the flag; checkboxes change when rows are next bound.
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
    public BoxModel getItem(int position) {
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
        // The position serves as the row id, so ids shift after removals.
        return position;
    }

    public int getSelectedCount() {
        return selectedIds == null ? 0 : selectedIds.size();
    }

    /**
     * The live list is returned, so edits through it bypass allSelected and the listener.
     */
    public ArrayList<Integer> getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelected(int boxId) {
        if (boxId == 0) {
            return false;
        }
        if (selectedIds == null) {
            return false;
        }
        // indexOf boxes the int and compares by equals, so a matching value counts as selected.
        return selectedIds.indexOf(boxId) >= 0 ? true : false;
    }

    /**
     * 删除所有已选中对象
     */
    public void removeSelected() {
        // For each selected id only the first matching row is removed, and rows with boxId 0 never
        // match; afterwards the selection is cleared and both the view and the listener are told.
        if (data == null) {
            return;
        }
        for (Integer id : selectedIds) {
            // 找到条目，删除之
            BoxModel item = null;
            // The iterator only searches; removal waits until after the break, so the list is not
            // changed while it is being walked.
            Iterator<BoxModel> iter = data.iterator();
            while (iter.hasNext()) {
                BoxModel p = iter.next();
                if (p == null) {
                    continue;
                }
                if (p.boxId != 0 && p.boxId == id) {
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
        //通知外部
        notifyDataChanged();
    }

    /**
     * 清空选中
     */
    public void clearSelection() {
        // Empties the shared list in place, so a list from getSelectedIds becomes empty as well.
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
        // Chooses by the flag, so after any deselect the next call selects all.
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
        // Each non-null row goes through select, so 3 rows produce 3 onSelectionChanged callbacks
        // plus the one below.
        int allCount = data == null ? 0 : data.size();
        for (int i = 0; i < allCount; ++i) {
            BoxModel item = data.get(i);
            if (item != null) {
                select(item.boxId);
            }
        }
        // Forced true even when rows were null or had id 0, so it can be true while fewer ids are
        // held than rows.
        this.allSelected = true;

        notifySelectionChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holderObj;
        // Positions outside the data, and null rows, yield null instead of a view.
        if (position >= 0 && position < data.size()) {
            final BoxModel node = data.get(position);
            if (node == null) {
                return null;
            }
            // A new row inflates once and caches its children in a tag; recycled rows reuse the
            // holder, so everything below is reset per bind.
            if (convertView == null) {
                holderObj = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_listview_box_list_singleline, null);
                holderObj.checkBox = (CheckBox) convertView.findViewById(R.id.choice);
                holderObj.cover = (TXImageView) convertView.findViewById(R.id.image);
                holderObj.title = (TextView) convertView.findViewById(R.id.textview_title);
                holderObj.subtitle = (TextView) convertView.findViewById(R.id.textview_subtitle);
                holderObj.moreButton = (Button) convertView.findViewById(R.id.btn_more);
                convertView.setTag(holderObj);
            } else {
                holderObj = (ViewHolder) convertView.getTag();
            }

            // hideMoreButton is read on every bind, so changing it affects only rows bound
            // afterwards.
            holderObj.moreButton.setVisibility(hideMoreButton ? View.GONE : View.VISIBLE);
            // The product is truncated to int: density 2.5 gives 10 pixels; rows keep the layout's
            // padding when the flag is false.
            if (compactPadding) {
                convertView.setPadding((int) (4 * DeviceUtils.density), 0, 0, 0);
            }

            // The checkbox is null-checked here, so a layout without it still binds; set in both
            // branches because recycled rows may keep another box's state.
            if (holderObj.checkBox != null) {
                if (isEditMode()) {
                    holderObj.checkBox.setChecked(isSelected(node.boxId));
                    holderObj.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holderObj.checkBox.setChecked(false);
                    holderObj.checkBox.setVisibility(View.GONE);
                }
            }

            // 盒子封面
            holderObj.cover.loadImageWithOptions(node.boxCover, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
            holderObj.title.setText(node.boxName);
            // The song count followed by a fixed suffix.
            holderObj.subtitle.setText(node.songNum + "首歌曲");
            // Captures this bind's position and node, and fires whether or not edit mode is on.
            holderObj.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMoreClick(position, node);
                    }
                }
            });
            // Stored so the row click below reads the model from the tapped view's holder rather
            // than a captured variable.
            holderObj.boxModel = node;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection toggling also sits inside this check, so without a listener a tap
                    // changes nothing, even in edit mode.
                    if (listener != null) {
                        ViewHolder holderObj = (ViewHolder) v.getTag();
                        BoxModel node = holderObj.boxModel;
                        // Reads the editMode field directly, the same value isEditMode returns.
                        if (editMode) {
                            if (holderObj.checkBox.isChecked()) {
                                holderObj.checkBox.setChecked(false);
                                deselect(node.boxId);
                            } else {
                                holderObj.checkBox.setChecked(true);
                                select(node.boxId);
                            }
                        } else {
                            // 通知外部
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
     * Child views of one row plus its bound model, stored as the row view's tag.
     */
    public final static class ViewHolder {
        public int position;
        public CheckBox checkBox;
        public TXImageView cover;
        public TextView title;
        public TextView subtitle;
        public Button moreButton;
        public BoxModel boxModel;
    }
}
