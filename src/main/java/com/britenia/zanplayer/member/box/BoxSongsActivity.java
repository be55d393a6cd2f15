/*
 * Shows the songs of one box and lets the user remove a chosen set of them from it. The box id
 * and, optionally, a serialized BoxModel arrive through the launching Intent. A model passed in
 * fills the list at once, and a box id also starts a fetch whose result replaces it. The network
 * callbacks do no UI work themselves: they store results and post message codes to the activity's
 * handler, which rebuilds the PlayerTask list for the adapter or reports a delete result. Deletion
 * runs from the button to a confirmation dialog to the request, and a successful delete posts a
 * RefreshBoxEvent before leaving the screen.
 */
package com.britenia.zanplayer.member.box;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.model.RefreshBoxEvent;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.config.Constans;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.member.player.box.ChooseBoxSongAdapter;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.CommonToast;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class BoxSongsActivity extends BaseActivity {

    private Context context;
    /**
     * Flips on every press of the select-all button and decides whether the next press selects or
     * clears, so it can drift from the adapter's real selection if rows are picked one by one.
     */
    private boolean allSelected = false;
    private ChooseBoxSongAdapter chooseSongAdapter;
    private TextView emptyView;
    private Button deleteButton;
    private Button selectAllButton;
    protected IFragmentPageCallback fragmentPageCallback = null;
    private String boxId = null;
    private BoxModel boxModel = null;
    private ArrayList<PlayerTask> playerTasks = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_box_songs);
        super.onCreate(savedInstanceState);
        // Without a boxId extra no fetch is made and the list shows only what the boxModel extra
        // holds.
        boxId = getIntent().getStringExtra("boxId");
        if (getIntent().hasExtra("boxModel")) {
            boxModel = (BoxModel)getIntent().getSerializableExtra("boxModel");
        }
        context = this;
        setTitle(R.string.box_songs);
        initViews();
        if (boxId != null) {
            loadBoxSongs(boxId);
        }
    }

    /**
     * Rebuilds playerTasks from boxModel.songList, copying the id, names and cover of each song
     * into a new PlayerTask, then hands the list to the adapter.
     */
    private void updatePlayerTasks() {
        if (boxModel != null) {
            ArrayList<SongModel> songModelList = boxModel.songList;
            if (songModelList != null && songModelList.size() != 0) {
                if (playerTasks == null) {
                    playerTasks = new ArrayList<>();
                } else {
                    playerTasks.clear();
                }
                for (int i = 0; i < boxModel.songList.size(); i++) {
                    SongModel songModel = boxModel.songList.get(i);
                    PlayerTask task = new PlayerTask();
                    // String concatenation gives the id as text, e.g. a songId of 42 becomes "42".
                    task.mSongId = "" + songModel.songId;
                    task.mSongName = songModel.songName;
                    task.mAlbumName = songModel.albumName;
                    task.mSingerName = songModel.singer;
                    task.mAlbumUrl = songModel.albumCover;
                    playerTasks.add(task);
                }
            } else {
                // An empty or null song list leaves no tasks, so the adapter receives null and the
                // ListView falls back to its empty view.
                playerTasks = null;
            }
        }
        // This also runs when boxModel is null, in which case the adapter gets whatever list is
        // already held, possibly null.
        if (chooseSongAdapter != null) {
            chooseSongAdapter.setSongs(playerTasks);
        }
    }

    private void initViews() {
        selectAllButton = (Button)findViewById(R.id.btn_select);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSelected = !allSelected;
                if (chooseSongAdapter != null) {
                    if (allSelected) {
                        // The label now offers the opposite action, so after selecting everything
                        // it reads as unselect-all.
                        selectAllButton.setText(R.string.unselect_all);
                        chooseSongAdapter.selectAll();
                    } else {
                        selectAllButton.setText(R.string.select_all);
                        chooseSongAdapter.clearSelection();
                    }
                }
            }
        });
        deleteButton = (Button)findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedSongIds = null;
                if (chooseSongAdapter == null) {
                    selectedSongIds = null;
                } else {
                    selectedSongIds = chooseSongAdapter.getSelectedSongIds();
                }
                // TextUtils.isEmpty covers both a missing adapter (null) and an empty selection
                // ("").
                if (TextUtils.isEmpty(selectedSongIds)) {
                    Toast.makeText(context, R.string.select_song, Toast.LENGTH_SHORT).show();
                } else {
                    BoxSongsActivity.this.confirmDeleteSongs(boxId, selectedSongIds);
                }
            }
        });
        chooseSongAdapter = new ChooseBoxSongAdapter(context);
        ListView listView = (ListView)findViewById(R.id.listview);
        listView.setAdapter(chooseSongAdapter);
        // Called after the adapter is attached so a boxModel passed in the Intent shows before any
        // network reply.
        updatePlayerTasks();
        emptyView = (TextView)findViewById(R.id.textview_empty);
        listView.setEmptyView(emptyView);
    }

    private void loadBoxSongs(String boxId) {
        // Without a login no request is sent and the list keeps the data passed in the Intent.
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }
        HashMap<String, Object> param = new HashMap<>();
        if (!TextUtils.isEmpty(boxId)) {
            // This endpoint takes the key in lowercase as "boxid", while the delete request uses
            // "boxId".
            param.put("boxid", boxId);
        }
        AsyncHttpGet get = new AsyncHttpGet(Urls.buildUrl(context, "/box/userboxinfo", param));
        AsyncHttpClient.getDefaultInstance().executeString(
                get,
                new AsyncHttpClient.StringCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        // An error or empty reply leaves boxModel and the screen unchanged; a
                        // parse exception is only printed.
                        if (result != null && result.length() != 0) {
                            try {
                                boxModel = JsonUtil.fromJson(result, BoxModel.class);
                                // boxModel is replaced here, on the callback thread, but the
                                // adapter is updated only when the handler processes this code.
                                handler.sendEmptyMessage(loadSongsWhat);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void removeSongsFromBox(String boxId, String songIdString) {
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }
        HashMap<String, Object> param = new HashMap<>();
        if (!TextUtils.isEmpty(boxId)) {
            param.put("boxId", boxId);
        }
        if (!TextUtils.isEmpty(songIdString)) {
            param.put("songIds", songIdString);
        }
        // The "cancel" action with the box id and the selected song ids is what tells this
        // endpoint to remove the songs.
        param.put("action", "cancel");
        AsyncHttpGet get = new AsyncHttpGet(Urls.buildUrl(context, "/box/boxm", param));
        AsyncHttpClient.getDefaultInstance().executeString(
                get,
                new AsyncHttpClient.StringCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        if (result != null && result.length() != 0) {
                            // A reply that parses to null sends no message, so the user sees no
                            // result at all.
                            BaseModel baseModel = JsonUtil.fromJson(result, BaseModel.class);
                            if (baseModel != null) {
                                Message msg = new Message();
                                msg.what = deleteResultWhat;
                                // The handler decides success by comparing this code with
                                // Constans.serviceCodeSuccess.
                                msg.obj = baseModel.mErrorCode;
                                handler.sendMessage(msg);
                            }
                            return;
                        }
                        // An empty or missing reply still reports back, carrying an empty string
                        // as the code.
                        handler.obtainMessage(deleteResultWhat, "").sendToTarget();
                    }
                });
    }

    /**
     * The request is sent only when the dialog reports button id 0; any other button does nothing.
     */
    private void confirmDeleteSongs(String boxId, String songIdString) {
        CommonDialog dialog = new CommonDialog(this,
                "删除歌单歌曲",
                "确定要从歌单中移除选中的歌曲吗？",
                "确定",
                "取消");
        dialog.setCallBack(new CommonDialog.ICallBack() {
            @Override
            public boolean onDialogButton(Dialog dialog, int id) {
                // 0 is the confirm button
                if (id == 0) {
                    removeSongsFromBox(boxId, songIdString);
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * The two codes only need to differ from each other within this handler.
     */
    private final int loadSongsWhat = 10002;
    private final int deleteResultWhat = 10003;

    /**
     * A Handler made with no Looper argument binds to the thread that constructs the activity, so
     * the list and toasts are touched there rather than on the HTTP callback thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case loadSongsWhat:
                    if (boxModel != null && boxModel.songList != null) {
                        updatePlayerTasks();
                    }
                    break;
                case deleteResultWhat:
                    if (msg.obj != null) {
                        // Comparing with the constant's equals keeps a non-String obj from
                        // matching.
                        if (Constans.serviceCodeSuccess.equals(msg.obj)) {
                            CommonToast.show(context, R.string.delete_success, Toast.LENGTH_LONG);
                            // FragmentMyBox listens for this event and reloads its box list from
                            // the first page.
                            EventBus.getDefault().post(new RefreshBoxEvent(true));
                            // Closes the screen only after a successful delete; a failure keeps it
                            // open with the selection intact.
                            onBackPressed();
                        } else {
                            CommonToast.show(context, R.string.delete_failed, Toast.LENGTH_LONG);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
