/*
 * Shows the signed-in user's recently played songs and lets them play or clear them. loadHistory
 * reads the stored list keyed by the encoded bduss and posts msgRefresh; the handler then passes
 * the list to SongHistoryAdapter. The adapter's onDataChanged callback decides whether the empty
 * panel or the list is shown, based on its row count. Tapping a row builds a ShowDataNode and asks
 * PlayerModel to create a task and play that song. The clear button confirms through CommonDialog
 * before wiping stored history, and pageCallback, set by the constructor or taken from the host
 * activity, handles back navigation.
 */
package com.britenia.zanplayer.member;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlario.android.R;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.util.SPUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.CommonToast;

import java.util.ArrayList;

public class FragmentSongHistory extends BaseFragment {
    private TextView emptyText;
    private Button clearButton;
    private LinearLayout listContainer;
    private View emptyPanel;
    private ListView listView;

    /**
     * Stays null until loadHistory runs, so without a bduss the clear button's empty check makes
     * it a no-op.
     */
    private ArrayList<SongModel> historySongs = null;
    private SongHistoryAdapter adapter;

    /**
     * Read once in onCreateView and not re-checked afterwards.
     */
    private boolean loggedIn;

    private final int msgRefresh = 10001;
    private int pageSize = 10;
    private int pageOffset = 0;

    private boolean hasMore = true;

    private final int msgDeleted = 10002;

    /**
     * Built in a field initializer with the no-argument Handler constructor, so messages run on
     * the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            switch (msg.what){

                case msgDeleted:
                    CommonToast.show(getContext(),"删除成功", 1);
                    break;

                case msgRefresh:

                    // Both containers are hidden here, but setSongs(null) fires the adapter's
                    // onDataChanged, which sees a count of 0 and makes the empty panel visible
                    // again.
                    if(historySongs == null || historySongs.size() == 0){
                        listContainer.setVisibility(View.GONE);
                        emptyPanel.setVisibility(View.GONE);
                        emptyText.setText("您还没有播放过任何歌曲");
                        adapter.setSongs(null);
                        return;
                    }

                    listContainer.setVisibility(View.VISIBLE);
                    emptyPanel.setVisibility(View.GONE);

                    if(null == adapter){
                        return;
                    }

                    // The adapter keeps this same list object rather than a copy, so later changes
                    // made through the adapter also change historySongs.
                    adapter.setSongs(historySongs);

                    return;

                default:
                    break;
            }
        }
    };

    /**
     * Without a bduss it returns without changing anything; otherwise the read is synchronous and
     * only the view update is deferred through the handler message.
     */
    private void loadHistory(){
        if(!LoginHelper.getInstance(getContext()).hasBduss()){
            return;
        }
        historySongs = SPUtil.getSongHistory(getContext(),LoginHelper.getInstance(getContext()).getEncodedBduss());
        handler.sendEmptyMessage(msgRefresh);
    }

    private void showClearDialog(){
        final CommonDialog dialog = new CommonDialog(getActivity(),"清空播放记录", "记录清空后不可再恢复，确定要清空吗？","确定","取消");
        dialog.setCallBack(new CommonDialog.ICallBack() {
            @Override
            public boolean onDialogButton(Dialog dialog, int code) {
                switch (code){
                    case 0:
                        // Only button code 0 clears; every other code just closes the callback
                        // without changing data.
                        SPUtil.clearSongHistory(getContext(),LoginHelper.getInstance(getContext()).getEncodedBduss());
                        // The adapter holds historySongs itself after a refresh, so setSongs(null)
                        // empties that same list, and a later tap on the clear button then returns
                        // early.
                        adapter.setSongs(null);
                        break;

                    default:
                        break;
                }

                return true;
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The two-argument constructor may already have set the callback; otherwise the host
        // activity is used if it implements IFragmentPageCallback.
        if(pageCallback == null){
            if(getActivity() instanceof IFragmentPageCallback){
                pageCallback = (IFragmentPageCallback)getActivity();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_songhistory, container, false);

        // Pads the top by the status bar height so content sits below it, only when the layout
        // contains ll_base.
        if(null != rootView.findViewById(R.id.ll_base)){
            rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        clearButton = rootView.findViewById(R.id.btn_clear);
        listContainer = rootView.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = rootView.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView)rootView.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("您还没有播放过任何歌曲");

        ImageButton backBtn = (ImageButton)rootView.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageCallback!=null){
                    pageCallback.goBack();
                }
            }
        });

        TextView title = (TextView)rootView.findViewById(R.id.textview_title);
        title.setText("最近播放");

        adapter = new SongHistoryAdapter(getActivity());
        adapter.setListener(new SongHistoryAdapter.AdapterListener() {
            @Override
            public void onItemClicked(SongModel song) {
                if(null != song){

                    ShowDataNode data = new ShowDataNode();
                    // Concatenating with "" turns songId into a string, the same form the adapter
                    // uses for selection ids.
                    data.songId = song.songId+"";
                    data.songName = song.songName;
                    data.coverUrl = song.albumCover;

                    PlayerModel player = PlayerModel.getInstance(getActivity().getApplicationContext());
                    // albumName is never assigned on this node, so whatever ShowDataNode holds by
                    // default is passed to the player.
                    player.createTaskWithCover(data.songId, data.songName, data.albumName,null,data.coverUrl);
                    player.playById(data.songId);
                }
            }

            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onDataChanged() {
                // Called after setSongs and after deselectId, so visibility follows the adapter's
                // current row count.
                if(adapter.getCount() == 0){
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                }else{
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        listView = (ListView)rootView.findViewById(R.id.listview);
        listView.setAdapter(adapter);

        loggedIn = LoginHelper.getInstance(getActivity()).hasBduss();
        // Visibility is set here right away, before the queued msgRefresh is handled and possibly
        // hides the list again.
        if(loggedIn){
            loadHistory();
            listContainer.setVisibility(View.VISIBLE);
            emptyPanel.setVisibility(View.GONE);
        }else{
            emptyText.setText("登录后可查看播放记录");
            emptyPanel.setVisibility(View.VISIBLE);
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(historySongs == null || historySongs.size() == 0){
                    return;
                }
                showClearDialog();
            }
        });

        return rootView;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor; in that case
     * pageCallback is filled in later by onActivityCreated.
     */
    public FragmentSongHistory(){
    }

    public FragmentSongHistory(IFragmentPageCallback callback){
        super();
        pageCallback = callback;
    }
}
