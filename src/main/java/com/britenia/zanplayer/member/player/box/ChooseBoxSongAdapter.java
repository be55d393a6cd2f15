/*
 * Shows a list of PlayerTask songs, each paired with its own selected flag, with a checkbox row
 * for each song. setSongs rebuilds the pairs with every flag cleared and reads the playing song's
 * id from PlayerModel. Tapping a row flips that song's flag and redraws its checkbox at once,
 * without refreshing the list. selectAll and clearSelection set every flag and refresh the list.
 * getSelectedSongIds joins the selected songs' mSongId values with commas, in list order.
 */
package com.britenia.zanplayer.member.player.box;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

public class ChooseBoxSongAdapter extends BaseAdapter {

    public interface AdapterListener {
        void onTaskSelected(PlayerTask task);
    }

    public static final class ViewHolder {
        public int position;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView checkView;
    }

    /**
     * An inner class, so each instance holds a reference to its adapter; the flag is changed in
     * place by row taps and by selectAll and clearSelection.
     */
    public class ChooseSongModel {
        public PlayerTask task;
        public boolean selected;
        public ChooseSongModel(PlayerTask task, boolean selected) {
            this.task = task;
            this.selected = selected;
        }
    }

    private LayoutInflater inflater;
    Context context;

    public AdapterListener listener;

    /**
     * Returns null when the list is empty or the position is outside it.
     */
    @Override
    public ChooseSongModel getItem(int position) {
        if (Utils.isEmpty(songModels)) {
            return null;
        }

        if (position >= 0 && position < songModels.size()) {
            return songModels.get(position);
        }

        return null;
    }

    private ListView listView;

    String playingId;

    public void setListener(AdapterListener l) {
        listener = l;
    }

    public ChooseBoxSongAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    private ArrayList<ChooseSongModel> songModels = new ArrayList<>();

    private Handler handler  = new Handler();

    public void setPlayingId(String palyId) {
        this.playingId = palyId;
        notifyDataSetChanged();
    }

    /**
     * Every earlier selection is lost because each new row starts unselected, and a null argument
     * leaves the list empty. playingId is replaced only when a task is playing; otherwise it keeps
     * its earlier value.
     */
    public void setSongs(ArrayList<PlayerTask> arrData) {
        if (songModels != null && songModels.size() > 0) {
            songModels.clear();
        }

        if (arrData != null) {
            for (int i=0; i<arrData.size(); i++) {
                songModels.add(new ChooseBoxSongAdapter.ChooseSongModel(arrData.get(i), false));
            }
        }

        PlayerModel playerModel = PlayerModel.getInstance(context.getApplicationContext());
        if (playerModel.getPlayingTask() != null) {
            playingId = playerModel.getPlayingTask().mSongId;
        }

        notifyDataSetChanged();
    }

    public int getCount() {
        return songModels == null?0:songModels.size();
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns an empty string, not null, when nothing is selected. For example, ids 11, 12 and 13
     * with the last two selected give "12,13".
     */
    public String getSelectedSongIds() {
        if (songModels == null) {
            return null;
        }

        String ids = "";
        for (int i=0; i<songModels.size(); i++) {
            if (songModels.get(i).selected) {
                // The comma goes before an id only once ids already holds something, so the result
                // never starts or ends with a comma.
                ids += (ids.isEmpty() ? "" : ",") + songModels.get(i).task.mSongId;
            }
        }

        return ids;
    }

    /**
     * Refreshes the list afterwards so every visible checkbox redraws with the new flag.
     */
    public void selectAll() {
        if (songModels == null) {
            return;
        }
        for (int i=0; i<songModels.size(); i++) {
            songModels.get(i).selected = true;
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        if (songModels == null) {
            return;
        }
        for (int i=0; i<songModels.size(); i++) {
            songModels.get(i).selected = false;
        }
        notifyDataSetChanged();
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;

        // Returns null for a position outside the list or for a pair with a null task.
        if (position >= 0 && position < songModels.size()) {
            ChooseSongModel songModel = songModels.get(position);
            PlayerTask songInfo = songModels.get(position).task;
            if (songInfo == null) {
                return null;
            }

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.item_listview_chooseboxsong, null);

                holder.titleView = (TextView) v.findViewById(R.id.textview_title);
                holder.subtitleView= (TextView) v.findViewById(R.id.textview_subtitle);
                holder.checkView = (ImageView) v.findViewById(R.id.iv_choose);

                holder.position = position;
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // Set again on every bind because a recycled row moves to new positions; the click
            // listener reads this value instead of the captured position.
            holder.position = position;
            holder.titleView.setText(songInfo.mSongName);
            holder.subtitleView.setText(songInfo.mAlbumName+" - "+songInfo.mSingerName);
            if (songModel.selected) {
                holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_select));
            } else {
                holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_unselect));
            }

            // Reads the holder from the tapped view's tag, so it acts on whatever position the row
            // holds now. It sets the icon directly rather than refreshing the list. The size check
            // skips positions that fall outside the list after it has shrunk.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    int p = holder.position;
                    if (p < songModels.size()) {
                        songModels.get(p).selected = !songModels.get(p).selected;
                        if (songModels.get(p).selected) {
                            holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_select));
                        } else {
                            holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_unselect));
                        }
                    }
                }
            });
        }

        return v;
    }
}
