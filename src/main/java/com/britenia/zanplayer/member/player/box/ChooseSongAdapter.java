/*
 * Backs the song-choice list. Each queue song is wrapped with a checked flag, and every song
 * starts checked. setData fills songList from the given tasks and reads the playing song id from
 * the shared PlayerModel. getView binds each row's title, singer and check image, and flips that
 * row's flag when the row is tapped. selectAll, deselectAll and getSelectedSongIds work over the
 * same flags, which is how the dialog reads back the user's choice.
 */
package com.britenia.zanplayer.member.player.box;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

public class ChooseSongAdapter extends BaseAdapter {
    Context context;
    /**
     * One entry per task passed to setData, in the same order, so a list position is also the row
     * position.
     */
    private ArrayList<ChooseSongModel> songList = new ArrayList<ChooseSongModel>();
    private LayoutInflater inflater;
    private Handler handler = new Handler();
    private ListView listView;
    /**
     * Song id of the playing task, written by setData and setPlayingId; both then ask the list to
     * redraw.
     */
    String playingId;
    public AdapterListener listener;

    public ChooseSongAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Child views of one row, stored as the row view's tag so a recycled row skips the
     * findViewById calls. The position is rewritten on every bind so the click handler works on
     * the row the view shows now.
     */
    public static final class ViewHolder {
        public LinearLayout itemLayout;
        public TextView titleView;
        public TextView singerView;
        public ImageView checkImage;
        public int position;
    }

    @Override
    public ChooseSongModel getItem(int position) {
        // Returns null instead of throwing when the list is empty or the position is outside 0 to
        // size-1; for example, position 3 on a three-song list gives null.
        if (Utils.isEmpty(songList)) {
            return null;
        }
        if (position >= 0 && position < songList.size()) {
            return songList.get(position);
        } else {
            return null;
        }
    }

    /**
     * Joins the mSongId of every checked entry with commas, in list order and without spaces. For
     * example, songs with ids 11, 22 and 33 where only the first and last are checked give
     * "11,33". With nothing checked the result is an empty string, which the dialog treats as no
     * selection.
     */
    public String getSelectedSongIds() {
        if (songList == null) {
            return null;
        }
        String ids = "";
        for (int i=0; i<songList.size(); i++) {
            if (songList.get(i).selected) {
                // The separator is added only once ids already holds something, so the string
                // never starts with a comma.
                ids += (ids.isEmpty() ? "" : ",") + songList.get(i).task.mSongId;
            }
        }
        return ids;
    }

    public void selectAll() {
        if (songList == null) {
            return;
        }
        for (int i=0; i<songList.size(); i++) {
            songList.get(i).selected = true;
        }
        // Rebinds the visible rows so every check image matches the new flags.
        notifyDataSetChanged();
    }

    public void deselectAll() {
        if (songList == null) {
            return;
        }
        for (int i=0; i<songList.size(); i++) {
            songList.get(i).selected = false;
        }
        // Same rebind as selectAll, here showing every box unchecked.
        notifyDataSetChanged();
    }


    public interface AdapterListener {
        void onSongClick(PlayerTask task);
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        listener = adapterListener;
    }

    /**
     * Called by the dialog when a PREPARED player event arrives.
     */
    public void setPlayingId(String playId) {
        playingId = playId;
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents rather than appending, and every new entry starts checked. A null
     * arrData leaves the list empty.
     */
    public void setData(ArrayList<PlayerTask> arrData) {
        if (songList != null && songList.size() > 0) {
            songList.clear();
        }
        if (arrData != null) {
            for (int i=0; i<arrData.size(); i++) {
                songList.add(new ChooseSongModel(arrData.get(i), true));
            }
        }
        // When nothing is playing, the previous playingId is kept.
        PlayerModel playerModel = PlayerModel.getInstance(context.getApplicationContext());
        PlayerTask task = playerModel.getPlayingTask();
        if (null != task){
            playingId = playerModel.getPlayingTask().mSongId;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return  songList == null ? 0 : songList.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so the same song can get a different id after another
        // setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Out-of-range positions and entries with no task return null instead of a row view.
        if (position < 0 || position >= songList.size()) {
            return null;
        }
        ChooseSongModel songModel = songList.get(position);
        final PlayerTask song = songModel.task;
        if (song == null) {
            return null;
        }

        // A new row is inflated only when the ListView offers no recycled view; otherwise the
        // holder saved in its tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_listview_choosesong, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.textview_title);
            holder.singerView = (TextView) convertView.findViewById(R.id.textview_singer);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.iv_choose);
            holder.position = position;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set again on reuse, because a recycled view still carries the position of the row it
        // showed before.
        holder.position = position;
        holder.titleView.setText(song.mSongName);
        String str = "- " + song.mSingerName;
        holder.singerView.setText(str);
        // The image is drawn from the stored flag, so rows keep their state when they scroll out
        // and back.
        if (songModel.selected) {
            holder.checkImage.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_select));
        } else {
            holder.checkImage.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_unselect));
        }

        // A new listener is set on each bind. It reads the position from the tag when clicked, so
        // it toggles whichever song the view shows at that moment.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder1 = (ViewHolder) v.getTag();
                int position = holder1.position;
                // Flips the flag and swaps only this row's image, without a full redraw. The bound
                // check skips a stale position after setData has shortened the list.
                if (position < songList.size()) {
                    songList.get(position).selected = !songList.get(position).selected;
                    if (songList.get(position).selected) {
                        holder1.checkImage.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_select));
                    } else {
                        holder1.checkImage.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_unselect));
                    }
                }
            }
        });
        return convertView;
    }


    /**
     * A non-static inner class, so each instance keeps a reference to its adapter. selected is
     * changed in place by the row toggle and by the select-all methods.
     */
    public class ChooseSongModel {
        public ChooseSongModel(PlayerTask task, boolean selected) {
            this.task = task;
            this.selected = selected;
        }

        public PlayerTask task;
        public boolean selected;
    }
}
