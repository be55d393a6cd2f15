/*
 * Renders SongModel rows for a ListView and, in edit mode, tracks a multi-selection by song id
 * strings. getView reuses row views through a ViewHolder stored as the view tag. Each row click
 * either toggles the row's checkbox and selection or passes the song to the listener. The
 * allSelected flag is kept by selectId, deselectId, selectAll and clearSelection rather than
 * recomputed, and changes are reported through onSelectionChanged and onDataChanged.
 */
package com.britenia.zanplayer.member;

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
import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.utils.Utils;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;

public class SongHistoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    /**
     * Replaced by reference in setSongs, so the adapter may share the caller's list.
     */
    private ArrayList<SongModel> songs = new ArrayList<SongModel>();
    /**
     * Ids are stored as songId + "" strings, matching what getView checks.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();

    private boolean editMode;
    private boolean allSelected = false;

    public SongHistoryAdapter(Context context) {

        inflater = LayoutInflater.from(context);
    }

    public AdapterListener listener;

    private void notifyDataChanged(){
        if(null != listener){
            listener.onDataChanged();
        }
    }

    private void notifySelectionChanged(){
        if(null != listener){
            listener.onSelectionChanged();
        }
    }

    public boolean isAllSelected(){
        return allSelected;
    }

    /**
     * Empty ids are ignored and duplicates are not added twice; with 3 songs, selecting 3 distinct
     * ids sets allSelected.
     */
    public void selectId(String songId){
        if(TextUtils.isEmpty(songId)){
            return;
        }

        if(!selectedIds.contains(songId)){
            selectedIds.add(songId);
        }

        // Compares counts only, so ids that are not in the current songs still count toward the
        // total.
        if(null != selectedIds && null != songs && songs.size() > 0 && selectedIds.size() == songs.size()){
            allSelected = true;
        }

        notifySelectionChanged();
    }

    public boolean isEditMode(){
        return editMode;
    }

    @Override
    public int getCount() {

        return songs == null ? 0 : songs.size();
    }

    @Override
    public SongModel getItem(int id) {

        // Returns null for an empty list or an out-of-range index, e.g. id 5 with 3 songs.
        if(!Utils.isEmpty(songs)){
            if(id >=0 && id < songs.size()){
                return songs.get(id);
            }
        }

        return null;
    }

    @Override
    public long getItemId(int id) {

        return id;
    }

    public int getSelectedCount(){
        return selectedIds == null ? 0 : selectedIds.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {

        // Returns null instead of a view when the position is out of range or the song at that
        // position is null.
        if(position < 0 || position >= songs.size()){
            return null;
        }

        final SongModel song = songs.get(position);
        if(null == song){
            return null;
        }

        ViewHolder holder;

        // First use inflates the row and caches its child views in the tag, so recycled rows skip
        // findViewById.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_listview_songs_list, null);
            holder.choiceBox = (CheckBox)convertView.findViewById(R.id.choice);
            holder.imageView = (TXImageView)convertView.findViewById(R.id.image);
            holder.titleView = (TextView)convertView.findViewById(R.id.textview_title);
            holder.subtitleView = (TextView)convertView.findViewById(R.id.textview_subtitle);
            holder.albumView = (TextView)convertView.findViewById(R.id.textview_albumname);
            convertView.setTag(holder);

        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        // The checkbox is reset on every bind because recycled rows would otherwise keep the state
        // of the song they showed before.
        if(isEditMode()){
            holder.choiceBox.setChecked(isIdSelected(song.songId + ""));
            holder.choiceBox.setVisibility(View.VISIBLE);
        }else{
            holder.choiceBox.setChecked(false);
            holder.choiceBox.setVisibility(View.GONE);
        }


        holder.imageView.loadImageWithOptions(song.albumCover, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default,false);
        holder.titleView.setText(song.songName);
        holder.subtitleView.setText(song.artistName);
        holder.albumView.setText(song.albumName);

        // A new listener is set on every bind so it captures the song now shown in this row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isEditMode()){

                    if(view != null){
                        // The clicked view is the row itself, so its tag is the holder that was
                        // bound above.
                        ViewHolder holder = (ViewHolder)view.getTag();
                        if(null != holder){
                            if(null != holder.choiceBox){
                                if(holder.choiceBox.isChecked()){
                                    holder.choiceBox.setChecked(false);
                                    // deselectId reports both a selection change and a data
                                    // change, while selectId reports only a selection change.
                                    deselectId(song.songId+"");
                                }else{
                                    holder.choiceBox.setChecked(true);
                                    selectId(song.songId+"");
                                }
                            }
                        }
                    }

                }else{
                    if(null != listener){
                        listener.onItemClicked(song);
                    }
                }

            }
        });

        return convertView;
    }

    /**
     * Returns the live list, so callers that change it bypass the allSelected bookkeeping.
     */
    public ArrayList<String> getSelectedIds(){
        return selectedIds;
    }

    public boolean isIdSelected(String songId){
        if(TextUtils.isEmpty(songId)){
            return false;
        }

        if(null == selectedIds){
            return false;
        }

        return selectedIds.contains(songId);
    }

    public void deselectId(String songId){
        if(TextUtils.isEmpty(songId)){
            return;
        }
        if(null != selectedIds && selectedIds.contains(songId)){
            selectedIds.remove(songId);
        }

        // Any deselect clears allSelected, even when the id was not selected.
        allSelected = false;

        notifySelectionChanged();

        notifyDataChanged();
    }

    public void clearSelection(){
        if(null != selectedIds){
            selectedIds.clear();
        }

        allSelected = false;
        notifySelectionChanged();
    }

    public void toggleSelectAll(){
        if(allSelected){
            clearSelection();
        }else{
            selectAll();
        }
    }

    /**
     * Each selectId call notifies once and then this method notifies again, so n songs give n + 1
     * onSelectionChanged calls.
     */
    public void selectAll(){
        int len = songs == null ? 0 : songs.size();
        for(int i=0;i<len;i++){
            SongModel song = songs.get(i);
            if(null != song){
                selectId(song.songId + "");
            }
        }

        allSelected = true;

        notifySelectionChanged();
    }

    public void setListener(AdapterListener listener){
        this.listener = listener;

    }

    public void setSongs(ArrayList<SongModel> arrData) {

        if (arrData != null) {
            songs = arrData;
        } else {
            // Clears the current list in place; if that list came from a caller, the caller's list
            // is emptied too.
            songs.clear();
        }
        // notifyDataSetChanged redraws the ListView, and notifyDataChanged then tells the listener
        // so it can switch between list and empty views.
        notifyDataSetChanged();
        notifyDataChanged();
    }

    public void setEditMode(boolean isEdit){
        // Sends no notification, so callers must refresh the views for checkboxes to appear or
        // hide.
        editMode = isEdit;
    }

    public static final class ViewHolder {
        /**
         * Not set by getView in this adapter.
         */
        public int position;
        public TXImageView imageView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView albumView;
        public CheckBox choiceBox;
    }

    public interface AdapterListener{
        void onItemClicked(SongModel data);
        void onSelectionChanged();
        void onDataChanged();
    }
}
