/*
 * Shows the radio channel list and starts playing a channel when a row is tapped. onCreateView
 * inflates the page, wires the back button to the page callback, and binds a RadioListAdapter to
 * the list. It then starts a RadioListRequest whose callback fills the adapter with the root
 * node's children. The adapter's item listener starts a RadioSongListRequest for the tapped
 * channel. When the songs arrive, they replace the shared PlayerModel queue and playback starts.
 */
package com.britenia.zanplayer.business.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.request.RadioListRequest;
import com.britenia.zanplayer.business.request.RadioSongListRequest;

import java.util.ArrayList;

public class FragmentRadio extends BaseFragment {

    private RadioListAdapter adapter = null;
    private ListView listView = null;
    private TextView titleView;
    private ImageButton backButton;
    private RadioListRequest listRequest = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_page_radio, container, false);

        backButton = v.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // pageCallback comes from BaseFragment and may be null; in that case the back
                // button does nothing.
                if (pageCallback != null){
                    pageCallback.goBack();
                }
            }
        });

        titleView = v.findViewById(R.id.textview_title);
        titleView.setText("电台");
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        adapter = new RadioListAdapter(getActivity());
        listView = v.findViewById(R.id.radio_content_list);
        listView.setAdapter(adapter);

        listRequest = new RadioListRequest(FragmentRadio.this.getActivity());
        listRequest.setCallback(new RadioListRequest.RequestCallbackListener() {

            @Override
            public void onCategoryLoaded(ShowDataNode root) {

                // A null root leaves the rows as they were. setData also ignores a null or empty
                // child list, so an empty category response does not clear the list.
                if (root != null) {
                    adapter.setData(root.childNodes);
                }
            }
        });
        listRequest.requestCategories();

        adapter.setListener(new RadioListAdapter.AdapterListener() {

            @Override
            public void onItemClick(ShowDataNode item) {

                // Only rows with a non-empty radioId start a song request. radioCid is passed on
                // without any check.
                if (item != null && item.radioId != null && item.radioId.length() > 0) {
                    RadioSongListRequest reqSongList = new RadioSongListRequest(FragmentRadio.this.getActivity());
                    reqSongList.setCallback(new RadioSongListRequest.RequestCallbackListener() {
                        @Override
                        public void onSongsLoaded(ArrayList<PlayerTask> tasks) {

                            // The song list arrives after the request completes, and getActivity()
                            // is null once the fragment is detached, so the player queue is left
                            // alone in that case.
                            if (FragmentRadio.this.getActivity() != null) {
                                PlayerModel pm = PlayerModel.getInstance(FragmentRadio.this.getActivity().getApplicationContext());
                                // The queue is emptied and refilled with the channel's tasks, and
                                // playback starts at index 0, the first task.
                                pm.clearQueue();
                                pm.replaceQueue(tasks);
                                pm.playAt(0);
                            }
                        }
                    });

                    reqSongList.requestChannelSongs(item.radioCid, item.radioId);
                }
            }
        });

        return v;
    }

}
