/*
 * Backs a ListView with the play queue as a list of PlayerTask rows, each showing the song name,
 * "- " plus the singer, and a delete button. setTasks replaces the data and also reads the playing
 * song id from PlayerModel, while setPlayingSongId moves only the highlight; both trigger a
 * redraw. getView marks the row whose song id equals playingSongId with an icon, white text and a
 * faint background. Row taps go out through AdapterListener, and delete taps remove the song from
 * PlayerModel and then reload the queue through setTasks.
 */
package com.britenia.zanplayer.member.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.Utils;

import java.util.ArrayList;

public class PlayListAdapter extends BaseAdapter {
    Context context;
    /**
     * Song id of the row to highlight; null or empty highlights no row.
     */
    String playingSongId;
    /**
     * Replaced by the list passed to setTasks rather than filled from it, so the adapter shows
     * that list object itself.
     */
    private ArrayList<PlayerTask> tasks = new ArrayList<>();
    private Handler handler = new Handler();

    /**
     * Cached child views of one row, kept as the row view's tag so a recycled row skips
     * findViewById; position is the row it was last bound to.
     */
    public static final class ViewHolder {
        public int position;
        public TextView titleView;
        public TextView singerView;
        public Button deleteButton;
        public LinearLayout songTitleLayout;
    }

    private LayoutInflater inflater;

    public PlayListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public PlayerTask getItem(int position) {
        // Out-of-range positions give null instead of throwing, e.g. position 3 in a 3-item queue.
        if (Utils.isEmpty(tasks) || position < 0 || position >= tasks.size())
            return null;
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so a row's id changes when songs before it are removed.
        return (position);
    }


    // ----------------------------------------------------------------------------------------------------------------
    // AdapterListener
    // ----------------------------------------------------------------------------------------------------------------
    public interface AdapterListener {
        /**
         * Called with the PlayerTask of the tapped row.
         */
        void onItemClick(PlayerTask node);
    }

    public AdapterListener adapterListener;

    public void setAdapterListener(AdapterListener listener) {
        this.adapterListener = listener;
    }

    /**
     * Changes only the highlight, not the list; the redraw rebinds every visible row against the
     * new id.
     */
    public void setPlayingSongId(String palyId) {
        playingSongId = palyId;
        notifyDataSetChanged();
    }
    // ----------------------------------------------------------------------------------------------------------------


    public void setTasks(ArrayList<PlayerTask> arrData) {
        // A null list empties the current one instead of storing null, so getCount and getView
        // keep working on a non-null list.
        if (arrData == null) {
            tasks.clear();
        } else {
            tasks = arrData;
        }
        PlayerModel playerModel = PlayerModel.getInstance(context.getApplicationContext());
        // If nothing is playing, the earlier playingSongId is kept.
        if (playerModel.getPlayingTask() != null) {
            playingSongId = playerModel.getPlayingTask().mSongId;
        }
        notifyDataSetChanged();
    }

    /**
     * One delete listener per row view, reused when the view is recycled; getView rewrites
     * position on every bind, so a tap acts on the row now shown.
     */
    class OnClickDelete implements View.OnClickListener {
        public int position = -1;
        public View itemView = null;

        @Override
        public void onClick(View view) {
            if (tasks == null) return;
            // A stale position past the end, e.g. after the queue shrank, does nothing.
            if (position < 0 || position >= tasks.size()) {
                return;
            }
            final PlayerTask task = tasks.get(position);
            if (task == null) return;

            PlayerModel playerModel = PlayerModel.getInstance(context.getApplicationContext());
            if (playerModel != null) {
                ArrayList<String> temp = new ArrayList<String>();
                temp.add(task.mSongId);
                // Removes by song id, then re-reads the whole queue so both the list and the
                // highlight follow what the model now holds.
                playerModel.removeTasks(temp);
                setTasks(playerModel.getQueue());
            }

        }
    }

    @Override
    public int getCount() {
        return tasks == null ? 0 : tasks.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        OnClickDelete onClickDelete = null;
        // Gives null for a position outside the list or a null task rather than a row.
        if (position < 0 || position >= tasks.size()) {
            return null;
        }
        final PlayerTask task = tasks.get(position);
        if (task == null) return null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_listview_playlist_songs_list, null);
            viewHolder.songTitleLayout = (LinearLayout) convertView.findViewById(R.id.ll_songTitle);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.textview_title);
            viewHolder.singerView = (TextView) convertView.findViewById(R.id.textview_singer);
            viewHolder.deleteButton = (Button) convertView.findViewById(R.id.button_delete);
            // Each new row view gets its own delete listener, stored under the button's id as a
            // keyed tag next to the ViewHolder; the key is a resource id, as setTag(int, Object)
            // requires.
            onClickDelete = this.new OnClickDelete();
            viewHolder.deleteButton.setOnClickListener(onClickDelete);
            convertView.setTag(viewHolder.deleteButton.getId(), onClickDelete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            onClickDelete = (OnClickDelete) convertView.getTag(viewHolder.deleteButton.getId());
        }

        // Re-points the listener at this row on every bind, including recycled views.
        if (onClickDelete != null) {
            onClickDelete.position = position;
            onClickDelete.itemView = convertView;
        }
        viewHolder.position = position;
        viewHolder.titleView.setText(task.mSongName);
        String startSinger = "- " + task.mSingerName;
        viewHolder.singerView.setText(startSinger);
        Drawable drawablePlaying = 	context.getResources().getDrawable(R.drawable.ic_playlist_playing);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to its
        // minimum size or the icon would not show.
        drawablePlaying.setBounds(0 , 0 , drawablePlaying.getMinimumWidth() , drawablePlaying.getMinimumHeight());
        if (playingSongId != null && !playingSongId.isEmpty()
                && task.mSongId != null && task.mSongId.equals(playingSongId)) {
            viewHolder.titleView.setCompoundDrawables(drawablePlaying, null, null, null);
            viewHolder.titleView.setTextColor(Color.WHITE);
            viewHolder.singerView.setTextColor(Color.WHITE);
            // 0x33FFFFFF is white at alpha 0x33, a faint highlight; the else branch resets to
            // fully transparent and dims the text, with the singer at half alpha.
            viewHolder.songTitleLayout.setBackgroundColor(0x33FFFFFF);
        } else {
            viewHolder.titleView.setCompoundDrawables(null, null, null, null);
            viewHolder.songTitleLayout.setBackgroundColor(0x00FFFFFF);
            viewHolder.titleView.setTextColor(0xFFcccccc);
            viewHolder.singerView.setTextColor(0x80cccccc);
        }
        // A new listener on each bind captures this row's task, so a recycled view never reports
        // the task it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterListener != null) {
                    adapterListener.onItemClick(task);
                }
            }
        });


        return convertView;
    }

}
