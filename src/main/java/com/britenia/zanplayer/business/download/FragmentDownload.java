/*
 * Runs the download list screen. It inflates the layout, keeps references to its views, and passes
 * the list actions (pause, resume, delete, edit toggle, select all, item tap) to a
 * DownloadListBussiness that it creates and that calls back into the public show, hide and update
 * methods here. The list is filled by a DownloadListAdapter taken from that business object, and
 * the adapter's selection callback keeps the select-all box in step. Two extra buttons read the
 * tasks in state 4 from DownloadModel and turn them into PlayerTask entries that replace the
 * PlayerModel queue; one of them also starts playback. The views and the business object are only
 * assigned in onCreateView, so the public view methods and onPause/onResume need it to have run
 * first.
 */
package com.britenia.zanplayer.business.download;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlario.android.R;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.widget.lrcview.ZanLrcView;

public class FragmentDownload extends Fragment {

    private Button btnEdit;
    /**
     * Bar holding the select-all box and the batch pause, start and delete buttons; it is shown
     * and hidden through showBottomFrame and hideBottomFrame.
     */
    private View bottomFrame;
    private CheckBox chkSelectAll;
    private Button btnPauseSelect;
    private Button btnStartSelect;
    private Button btnDeleteSelect;
    private ListView listView;
    private View emptyPanel;
    private ImageView emptyIcon;
    private TextView emptyText1;
    private TextView emptyText2;

    /**
     * Created in onCreateView with this fragment and owns the adapter and the download actions, so
     * it stays null until the view exists.
     */
    private DownloadListBussiness listBusiness;
    /**
     * Stays null when the no-argument constructor is used, and the back button then does nothing.
     */
    private IFragmentPageCallback pageCallback = null;
    private View contentFrame;
    private View loadingFrame;

    private Handler handler = new Handler();


    public FragmentDownload(IFragmentPageCallback callback) {
        pageCallback = callback;
    }

    public FragmentDownload() {

    }

    public ListView getListView(){
        return listView;
    }

    /**
     * Also unchecks select-all, so the bar reopens with the box cleared.
     */
    public void hideBottomFrame(){
        bottomFrame.setVisibility(View.GONE);
        chkSelectAll.setChecked(false);
    }

    public void setEditButtonText(String text){
        btnEdit.setText(text);
    }

    public void showBottomFrame(){
        bottomFrame.setVisibility(View.VISIBLE);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The loading and content frames are swapped with INVISIBLE rather than GONE, so both keep
     * their layout space; the edit button is only shown with the content.
     */
    public void showContentFrame(){
        loadingFrame.setVisibility(View.INVISIBLE);
        contentFrame.setVisibility(View.VISIBLE);
        btnEdit.setVisibility(View.VISIBLE);
    }

    public void showLoadingFrame() {
        loadingFrame.setVisibility(View.VISIBLE);
        contentFrame.setVisibility(View.INVISIBLE);
        btnEdit.setVisibility(View.INVISIBLE);
    }

    public void updateEmptyPanel(){
        // These views are only assigned in onCreateView, so a call made before onCreateView returns
        // without touching anything.
        if(listView == null || emptyPanel == null)
            return;

        // Picks between the list and the empty panel from the adapter count. For example, zero
        // tasks hides the list and shows the empty-download icon and text set in onCreateView.
        if(listBusiness.getAdapter().getCount() == 0){
            listView.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false), because the fragment manager adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_page_download, container, false);

        // 设置顶部 padding，避免被状态栏遮挡
        if (view.findViewById(R.id.ll_base) != null) {
            // Pushes content below the status bar by the bar's height; the lookup is skipped if
            // the layout has no such view.
            view.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        listView = (ListView) view.findViewById(R.id.lst_download_list);

        emptyPanel = view.findViewById(R.id.listview_emptypanel);
        emptyIcon = (ImageView) view.findViewById(R.id.imageview_emptypanel_icon);
        emptyText1 = (TextView) view.findViewById(R.id.textview_emptypanel_text1);
        emptyText2 = (TextView) view.findViewById(R.id.textview_emptypanel_text2);

        emptyIcon.setImageResource(R.drawable.downloadlistempty);
        emptyText1.setText(R.string.text_videolist_empty_download);
        // The empty panel here uses only its first text line.
        emptyText2.setVisibility(View.GONE);

        // Built before the listeners and before getAdapter is read below, because most of the
        // handlers delegate to it; the saved state passed on is null on a first creation.
        listBusiness = new DownloadListBussiness(this);
        listBusiness.onCreate(savedInstanceState);

        ((ImageButton)view.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pageCallback != null){
                    pageCallback.goBack();
                }
            }
        });

        ((TextView)view.findViewById(R.id.textview_title)).setText(getResources().getString(R.string.download_list_activity_title));

        btnPauseSelect = (Button) view.findViewById(R.id.btn_pause_select);
        btnPauseSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listBusiness.pauseSelected();
            }
        });

        btnStartSelect = (Button) view.findViewById(R.id.btn_start_select);
        btnStartSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listBusiness.resumeSelected();
            }
        });

        btnDeleteSelect = (Button) view.findViewById(R.id.btn_delete_select);
        btnDeleteSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listBusiness.deleteSelected();
            }
        });

        btnEdit = (Button) view.findViewById(R.id.btn_edit_downloadlist);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listBusiness.toggleEditMode();
            }
        });

        bottomFrame = view.findViewById(R.id.bottom_frame);
        contentFrame = view.findViewById(R.id.content_frame);
        loadingFrame = view.findViewById(R.id.loading_frame);
        // Final so the anonymous listeners can capture it; the same instance is given to the
        // ListView below.
        final DownloadListAdapter adapter = listBusiness.getAdapter();

        // 全选按钮的监听
        chkSelectAll = (CheckBox) view.findViewById(R.id.chk_btn_select_all);
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list makes the tap select or clear nothing.
                if (chkSelectAll == null || adapter == null || adapter.getCount() == 0)
                    return;

                int count = adapter.getCount();
                int selectCount = adapter.getSelectedCount();

                // Toggles against the adapter's selection, not the box's own state. For example, 5
                // items with 5 selected clears everything, and 5 items with 3 selected selects
                // all.
                if (count == selectCount) {
                    listBusiness.setSelectAll(false);
                } else {
                    listBusiness.setSelectAll(true);
                }
            }
        });

        // 列表项点击的监听
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listBusiness.inspectItem(position);
            }
        });

        // 选中状态变化时同步全选框
        adapter.setListener(new DownloadListAdapter.IDownloadListAdapterListener() {
            @Override
            public void onSelectionChanged() {
                if (chkSelectAll == null || adapter == null || adapter.getCount() == 0)
                    return;

                int count = adapter.getCount();
                int selectCount = adapter.getSelectedCount();

                // Mirrors the select-all rule, so the box is ticked only when every item is
                // selected: 3 of 5 unticks it and 5 of 5 ticks it. An empty list leaves the box
                // unchanged.
                if (count > selectCount) {
                    chkSelectAll.setChecked(false);
                } else {
                    chkSelectAll.setChecked(true);
                }
            }
        });

        // 播放按钮
        Button btnPlay = (Button) view.findViewById(R.id.checkbox_play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 将已下载的歌曲添加到播放列表并开始播放
                com.britenia.zanplayer.business.download.model.DownloadModel downloadModel =
                        com.britenia.zanplayer.business.download.model.DownloadModel.getInstance(getActivity().getApplicationContext());
                if (downloadModel != null) {
                    // Only tasks in state 4 are taken; if there are none, the queue is left as it
                    // was.
                    java.util.ArrayList<com.britenia.zanplayer.business.download.model.DownloadTask> tasks =
                            downloadModel.getTasksByState(4);
                    if (tasks != null && !tasks.isEmpty()) {
                        java.util.ArrayList<com.britenia.zanplayer.business.player.PlayerTask> playerTasks = new java.util.ArrayList<>();
                        for (com.britenia.zanplayer.business.download.model.DownloadTask task : tasks) {
                            com.britenia.zanplayer.business.player.PlayerTask playerTask = new com.britenia.zanplayer.business.player.PlayerTask();
                            playerTask.mSongId = task.songId;
                            // The song name is the last path segment. For example, a savePath
                            // ending in /12_Song.mp3 gives 12_Song.mp3; a path with no '/' makes
                            // lastIndexOf return -1, so the whole path is kept.
                            playerTask.mSongName = task.savePath.substring(task.savePath.lastIndexOf('/') + 1);
                            playerTask.mFilePath = task.savePath;
                            playerTasks.add(playerTask);
                        }
                        if (!playerTasks.isEmpty()) {
                            com.britenia.zanplayer.business.player.PlayerModel playerModel =
                                    com.britenia.zanplayer.business.player.PlayerModel.getInstance(getActivity().getApplicationContext());
                            // Replaces the queue instead of appending to it, then plays from the
                            // first converted task's id. Unlike the add button, no lyrics path is
                            // set here.
                            playerModel.replaceQueue(playerTasks);
                            playerModel.playById(playerTasks.get(0).mSongId);
                        }
                    }
                }
            }
        });

        // 添加到播放列表按钮
        Button btnAdd = (Button) view.findViewById(R.id.checkbox_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 添加已下载歌曲到播放列表（不自动播放）
                com.britenia.zanplayer.business.download.model.DownloadModel downloadModel =
                        com.britenia.zanplayer.business.download.model.DownloadModel.getInstance(getActivity().getApplicationContext());
                if (downloadModel != null) {
                    java.util.ArrayList<com.britenia.zanplayer.business.download.model.DownloadTask> tasks =
                            downloadModel.getTasksByState(4);
                    if (tasks != null && !tasks.isEmpty()) {
                        java.util.ArrayList<com.britenia.zanplayer.business.player.PlayerTask> playerTasks = new java.util.ArrayList<>();
                        for (com.britenia.zanplayer.business.download.model.DownloadTask task : tasks) {
                            com.britenia.zanplayer.business.player.PlayerTask playerTask = new com.britenia.zanplayer.business.player.PlayerTask();
                            playerTask.mSongId = task.songId;
                            playerTask.mSongName = task.savePath.substring(task.savePath.lastIndexOf('/') + 1);
                            
                            // 从文件名解析 mSongNameL
                            if (playerTask.mSongName.startsWith(playerTask.mSongId + "_")) {
                                playerTask.mSongNameL = playerTask.mSongName.substring((playerTask.mSongId + "_").length());
                                // 设置歌词路径（从 lyrics 目录读取）
                                String lrcPath = ZanLrcView.getLyricsDir() + "/" + playerTask.mSongId + "." + playerTask.mSongNameL + ".lrc";
                                java.io.File lrcFile = new java.io.File(lrcPath);
                                // A lyrics file is attached only if it exists and is longer than
                                // 50 bytes; otherwise mLrcPath is left unset.
                                if (lrcFile.exists() && lrcFile.length() > 50) {
                                    playerTask.mLrcPath = lrcPath;
                                }
                            }
                            
                            playerTask.mFilePath = task.savePath;
                            playerTasks.add(playerTask);
                        }
                        if (!playerTasks.isEmpty()) {
                            // Replaces the queue without starting playback, then shows a toast.
                            com.britenia.zanplayer.business.player.PlayerModel.getInstance(getActivity().getApplicationContext()).replaceQueue(playerTasks);
                            CommonToast.show(getActivity(), "歌曲已添加到播放列表");
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // listBusiness is only assigned in onCreateView, so this requires onCreateView to have run
        // first.
        listBusiness.unregister();

    }

    @Override
    public void onResume() {
        // Pairs with unregister in onPause, so downloads are started again each time the fragment
        // comes back to the foreground.
        super.onResume();
        // Same requirement as onPause: listBusiness must already exist.
        listBusiness.startDownloads();
    }

}
