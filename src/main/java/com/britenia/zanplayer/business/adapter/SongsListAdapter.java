/*
 * Backs a song list view from a list of PlayerTask items and tracks a multi-selection by song id.
 * getView binds each row and routes taps: in edit mode a tap toggles the row's checkbox and its id
 * in selectedIds, otherwise the song goes to the listener. The selection methods keep selectedIds
 * and the allSelected flag in step and report each change through onSelectionChanged. List changes
 * raise both notifyDataSetChanged and onDataChanged.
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
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;

public class SongsListAdapter extends BaseAdapter {
    /**
     * Once setSongs gets a non-null list, this field is the caller's own object, so removals made
     * here change that list too.
     */
    private ArrayList<PlayerTask> songs = new ArrayList<>();
    /**
     * Holds song ids, not positions, so the selection survives reordering and removal; each id
     * appears at most once because selectSong checks contains before adding.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();
    public AdapterListener listener;
    private LayoutInflater inflater;
    private boolean editMode;
    private boolean allSelected = false;

    public interface AdapterListener {
        void onDataChanged();

        void onSongClick(PlayerTask song);

        void onSelectionChanged();
    }

    /**
     * Cached row views stored as the row's tag, so a recycled row skips the findViewById lookups.
     */
    public static final class ViewHolder {
        public int position;
        public TXImageView image;
        public TextView title, subtitle, albumName;
        public CheckBox checkBox;
    }

    public SongsListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return songs == null ? 0 : songs.size();
    }

    @Override
    public PlayerTask getItem(int position) {
        // Out-of-range positions, including negative ones, give null instead of throwing.
        return Utils.isEmpty(songs) ? null : position >= 0 && position < songs.size() ? songs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when songs are removed.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (position < 0 || position >= songs.size())
            return null;
        ViewHolder holder = null;
        final PlayerTask item = songs.get(position);
        if (item == null) return null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_listview_songs_list, null);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.choice);
            holder.image = (TXImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.textview_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.textview_subtitle);
            holder.albumName = (TextView) convertView.findViewById(R.id.textview_albumname);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //选择框
        if (isEditMode()) {
            holder.checkBox.setChecked(isSongSelected(item.mSongId));
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
        }
        holder.image.loadImageWithOptions(item.mAlbumUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
        holder.title.setText(item.mSongName);
        holder.subtitle.setText(" - " + item.mSingerName);
        holder.albumName.setText(item.mAlbumName);
        // A new listener is attached on every bind so that it captures this row's item, not the
        // song the recycled view showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditMode()) {
                    if (v != null) {
                        // Reads the holder from the clicked view's tag, which getView set on the
                        // row root.
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (holder != null && holder.checkBox != null) {
                            if (holder.checkBox.isChecked()) {
                                holder.checkBox.setChecked(false);
                                deselectSong(item.mSongId);
                            } else {
                                holder.checkBox.setChecked(true);
                                selectSong(item.mSongId);
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onSongClick(item);
                    }
                }
            }
        });
        return convertView;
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

    /**
     * Chooses by the allSelected flag, not by comparing counts.
     */
    public void toggleSelectAll() {
        if (allSelected) {
            clearSelection();
        } else {
            selectAll();
        }
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    public void removeSelectedSongs() {
        if (songs == null) return;
        // Each selected id removes only the first song with that id; for songs [a, b, c] and
        // selection [c, a] the list ends as [b].
        for (String songId : selectedIds) {
            PlayerTask temp = null;
            for (PlayerTask s : songs) {
                if (s != null && s.mSongId != null && s.mSongId.equals(songId)) {
                    temp = s;
                    break;
                }
            }
            if (temp != null) {
                songs.remove(temp);
            }
        }
        // The selection is cleared after removal because the removed ids no longer match any row.
        clearSelection();
        notifyDataSetChanged();
        notifyDataChanged();
    }

    public void setSongs(ArrayList<PlayerTask> arrData) {
        // A null argument empties the current list rather than replacing it; the selection is left
        // as it was.
        if (arrData != null) {
            songs = arrData;
        } else {
            songs.clear();
        }
        notifyDataSetChanged();
        notifyDataChanged();
    }

    public void selectAll() {
        int songsSize = songs == null ? 0 : songs.size();
        // Each selectSong call fires its own onSelectionChanged, so listeners hear once per song
        // plus once more at the end.
        for (int i = 0; i < songsSize; i++) {
            PlayerTask item = songs.get(i);
            if (item != null) {
                selectSong(item.mSongId);
            }
        }
        allSelected = true;
        notifySelectionChanged();
    }

    public void clearSelection() {
        if (selectedIds != null) {
            selectedIds.clear();
        }
        allSelected = false;
        notifySelectionChanged();
    }


    public void selectSong(String songId) {
        if (TextUtils.isEmpty(songId)) return;
        if (!selectedIds.contains(songId)) {
            selectedIds.add(songId);
        }
        // The flag turns on by count alone: with 3 songs, adding the third distinct id makes 3 ==
        // 3 and sets it.
        if (selectedIds != null && songs != null && songs.size() > 0) {
            if (selectedIds.size() == songs.size()) {
                allSelected = true;
            }
        }
        notifySelectionChanged();
    }

    public void deselectSong(String songId) {
        if (TextUtils.isEmpty(songId)) return;
        if (selectedIds != null && selectedIds.contains(songId)) {
            selectedIds.remove(songId);
        }
        // Cleared even when the id was not selected; unlike selectSong, this also fires
        // onDataChanged.
        allSelected = false;
        notifySelectionChanged();
        notifyDataChanged();
    }

    public boolean isSongSelected(String songId) {
        if (TextUtils.isEmpty(songId))
            return false;
        if (selectedIds == null)
            return false;
        return selectedIds.contains(songId);
    }

    public int getSelectedCount() {
        return selectedIds == null ? 0 : selectedIds.size();
    }

    /**
     * Returns the live list, so changes made by the caller change the adapter's selection.
     */
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Only stores the flag; rows show or hide checkboxes when they are next bound, so callers need
     * notifyDataSetChanged to see the change.
     */
    public void setEditMode(boolean isEdit) {
        editMode = isEdit;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isAllSelected() {
        return allSelected;
    }
}
