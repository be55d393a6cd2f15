/*
 * Shows one singer's songs as rows and plays from the tapped row. The constructor wires the
 * adapter's tap handler and then starts the request at once. A good result fills the shared tasks
 * list, the adapter and the rows, stores the rows' height in listHeight, and passes a copy to the
 * optional listener.
 */
package com.britenia.zanplayer.business.homepage.singer;

import android.content.Context;
import android.widget.LinearLayout;

import com.britenia.zanplayer.business.homepage.HomeSongListAdapter;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.request.SingerSongListRequest;

import java.util.ArrayList;

/** Songs tab of the singer page: the singer's first 50 songs, full height; tapping one plays the list from it. */
public class HomeDetailSingerSongListView extends LinearLayout {

    public interface OnRequestCallbackListener {
        void onRequestCallback(ArrayList<PlayerTask> tasks);
    }

    /**
     * Stays 0 until a successful result arrives, so read it only after the listener fires.
     */
    public int listHeight;
    private final HomeSongListAdapter adapter;
    private final ArrayList<PlayerTask> tasks = new ArrayList<PlayerTask>();
    private OnRequestCallbackListener listener;

    public HomeDetailSingerSongListView(Context context, String singerId) {
        super(context);
        setOrientation(VERTICAL);
        adapter = new HomeSongListAdapter(context);
        adapter.setAdapterListener(song -> {
            PlayerModel model = PlayerModel.getInstance(getContext().getApplicationContext());
            // The queue gets a copy, so a later refill of tasks cannot change what is already
            // queued.
            model.replaceQueue(new ArrayList<PlayerTask>(tasks));
            model.playById(song.mSongId);
        });
        SingerSongListRequest request = new SingerSongListRequest(context);
        request.setCallback((songs, fromCache, errorCode) -> {
            // On an error code or a null list nothing changes and the listener is not called.
            if (errorCode != 0 || songs == null) {
                return;
            }
            tasks.clear();
            tasks.addAll(songs);
            adapter.setSongs(tasks);
            listHeight = HomeDetailRows.fill(this, adapter);
            if (listener != null) {
                // The listener gets a copy, so it cannot alter the list that taps play from.
                listener.onRequestCallback(new ArrayList<PlayerTask>(tasks));
            }
        });
        request.requestSongs(singerId);
    }

    /**
     * A result that arrived before this call is not passed on.
     */
    public void setRequestCallbackListener(OnRequestCallbackListener listener) {
        this.listener = listener;
    }
}
