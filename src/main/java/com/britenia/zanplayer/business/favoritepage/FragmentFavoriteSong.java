/*
 * Shows the user's favorite songs in a pull-to-refresh list, with a play-control bar that plays,
 * queues or downloads every loaded favorite, tab buttons for the other favorite pages, and a
 * multi-select delete mode. onCreateView wires the views, creates the adapter and registers a
 * listener on the FavoriteSongTable. When logged in, it refreshes the table and shows a loading
 * frame until onPageLoaded arrives; otherwise it shows the table's tasks at once. Table callbacks
 * feed the adapter through showSongs, and the adapter's callbacks start playback, toggle the empty
 * panel and keep the bottom bar labels in step with the selection.
 */
package com.britenia.zanplayer.business.favoritepage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlario.android.R;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.adapter.SongsListAdapter;
import com.britenia.zanplayer.business.download.config.MutilScreenConfig;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.component.dbmanager.FavoriteSongTable;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;

import java.util.ArrayList;

public class FragmentFavoriteSong extends Fragment implements PullToRefreshBase.IRefreshingListener
{
    private PullToRefreshSimpleListView refreshListView;
    private ListView                    listView;
    private SongsListAdapter            adapter;
    private FavoriteSongTable favoriteSongTable;
    /**
     * Kept so that onDestroyView removes exactly the listener that onCreateView added to the
     * table.
     */
    private FavoriteSongTable.IFavoriteSongListener tableListener;
    /**
     * Read once in onCreateView to choose between a refresh and an immediate display; the pull
     * handlers ask LoginHelper again instead of using this value.
     */
    private boolean loggedIn;
    private Button songSearchButton;
    private Button albumSearchButton;
    private Button singerSearchButton;
    private Button boxSearchButton;
    /**
     * Set in onAttach only when the host activity implements IFragmentPageCallback. While it is
     * null, the back button does nothing, and so do tab switches unless the parent is a
     * FavoriteTabHost.
     */
    private IFragmentPageCallback pageCallback = null;
    /**
     * Holds the play, add and download buttons. It is hidden together with the list while loading
     * and whenever the list is empty.
     */
    private LinearLayout playControlBar;
    private View emptyPanel;
    private TextView emptyText;
    private View loadingFrame;
    private LinearLayout bottomBar;
    private Button selectAllButton;
    private Button deleteSelectButton;
    private Button editButton;


    /**
     * 父Fragment为FragmentFavoritePager时，隐藏自身的标题栏和收藏切换tab
     *
     * @param page 待调整视图的Fragment根视图
     */
    private void hideTabsForPager(View page)
    {
        // The title bar and tab strip are hidden only when getParentFragment() is a FragmentFavoritePager;
        // otherwise the page keeps both.
        if (getParentFragment() instanceof FragmentFavoritePager)
        {
            page.findViewById(R.id.title_frame).setVisibility(View.GONE);
            page.findViewById(R.id.favorite_tabs).setVisibility(View.GONE);
        }
    }

    /**
     * 统一的tab切换调用入口：父级是FavoriteTabHost时由其切换tab，否则回调给宿主切换tab
     *
     * @param page 目标tab类型
     */
    private void switchTab(int page)
    {
        if (getParentFragment() instanceof FavoriteTabHost)
        {
            ((FavoriteTabHost) getParentFragment()).selectTab(page);
        }
        else if (pageCallback != null)
        {
            pageCallback.onPageSelected(page);
        }
    }

    /**
     * Entering edit mode shows the bottom bar and relabels the edit button as cancel. Leaving
     * clears the selection before switching the adapter off, then hides the bar. Asking for the
     * mode the adapter is already in returns at once; this matters because onDataChanged calls
     * setEditMode(false) on every empty list.
     */
    public void setEditMode(boolean bIsEdit)
    {
        if (adapter.isEditMode() == bIsEdit)
        {
            return;
        }
        if (bIsEdit)
        {
            adapter.setEditMode(true);
            bottomBar.setVisibility(View.VISIBLE);
            editButton.setText("取消");
        }
        else
        {
            adapter.clearSelection();
            adapter.setEditMode(false);
            bottomBar.setVisibility(View.GONE);
            editButton.setText("多选");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof IFragmentPageCallback)
        {
            pageCallback = (IFragmentPageCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
                            )
    {
        View rootView = inflater.inflate(R.layout.fragment_page_favorite_song, container, false);
        hideTabsForPager(rootView);
        // Pads the base layout down by the status bar height; when the layout has no ll_base view,
        // the padding is skipped.
        if(rootView.findViewById(R.id.ll_base)!=null){
            rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()),0,0);
        }
        playControlBar = (LinearLayout) rootView.findViewById(R.id.ll_playcontrol);
        emptyPanel = rootView.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView) rootView.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("你还没有收藏过任何歌曲");
        bottomBar = (LinearLayout) rootView.findViewById(R.id.relativelayout_bottom);
        songSearchButton = (Button) rootView.findViewById(R.id.song_search_result);
        albumSearchButton = (Button) rootView.findViewById(R.id.album_search_result);
        singerSearchButton = (Button) rootView.findViewById(R.id.singer_search_result);
        boxSearchButton = (Button) rootView.findViewById(R.id.box_search_result);
        // 当前所在的Tab默认选中
        songSearchButton.setSelected(true);
        albumSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 切换到专辑tab
                switchTab(0);
            }
        });
        singerSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 切换到歌手tab
                switchTab(2);
            }
        });
        boxSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 切换到box tab
                switchTab(3);
            }
        });
        loadingFrame = rootView.findViewById(R.id.loading_frame);
        ImageButton back = (ImageButton) rootView.findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pageCallback != null)
                {
                    pageCallback.goBack();
                }
            }
        });
        editButton = (Button) rootView.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no rows the click is ignored, so edit mode cannot be entered on an empty
                // list.
                if (adapter != null && adapter.getCount() > 0)
                {
                    setEditMode(!adapter.isEditMode());
                }
            }
        });
        TextView title = (TextView) rootView.findViewById(R.id.textview_title);
        title.setText("我的收藏");
        selectAllButton = (Button) rootView.findViewById(R.id.chk_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // adapter is only assigned further down in this method, but clicks arrive after
                // onCreateView has returned, so it is set by then.
                adapter.toggleSelectAll();
                adapter.notifyDataSetChanged();
            }
        });
        deleteSelectButton = (Button) rootView.findViewById(R.id.chk_delete_select);
        deleteSelectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // deleteSelected removes these IDs from the table and then has the adapter drop
                // its selected songs.
                deleteSelected(adapter.getSelectedIds());
            }
        });
        adapter = new SongsListAdapter(getActivity());
        adapter.setListener(new SongsListAdapter.AdapterListener()
        {
            @Override
            public void onSongClick(PlayerTask songNode)
            {
                // Ignores null rows. Otherwise it creates a player task from the row's id, name,
                // album id, album URL and singer, passing null as the fourth argument, and then
                // plays it by the same id.
                if (songNode != null)
                {
                    PlayerModel playerModel = PlayerModel.getInstance(getActivity().getApplicationContext());
                    playerModel.createTaskFull(
                            songNode.mSongId, songNode.mSongName,
                            songNode.mAlbumId, null, songNode.mAlbumUrl, songNode.mSingerName
                                 );
                    playerModel.playById(songNode.mSongId);
                }
            }

            @Override
            public void onSelectionChanged()
            {
                // With 0 selected, the delete button is grey and reads plain 删除. With 5 selected,
                // it turns the main green and reads 删除(5), and the select-all button reads 取消全选
                // only when every row is selected.
                int count = adapter.getSelectedCount();
                if (count == 0)
                {
                    deleteSelectButton.setTextColor(0xff333333);
                    deleteSelectButton.setText("删除");
                    selectAllButton.setText(R.string.text_select_all);
                }
                else
                {
                    deleteSelectButton.setTextColor(getResources().getColor(R.color.main_green_color));
                    deleteSelectButton.setText("删除(" + count + ")");
                    selectAllButton.setText(adapter.isAllSelected() ? "取消全选" : "全选");
                }
            }

            @Override
            public void onDataChanged()
            {
                // An empty list forces edit mode off and hides the list and the play-control bar
                // behind the empty panel. A non-empty list shows them along with the edit button.
                // Both branches hide the loading frame.
                if (adapter.getCount() == 0)
                {
                    setEditMode(false);
                    emptyPanel.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    playControlBar.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                }
                else
                {
                    emptyPanel.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    playControlBar.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        });
        Button playCheckedButton = (Button) rootView.findViewById(R.id.checkbox_play);
        playCheckedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Works on the tasks the table holds now, which may be fewer than all favorites if
                // more pages remain. It replaces the play queue with them and starts the first
                // one; with 20 tasks, the toast reports 20 songs.
                ArrayList<PlayerTask> songs = favoriteSongTable.getFavoriteTasks();
                if (!songs.isEmpty())
                {
                    PlayerModel playerModel = PlayerModel.getInstance(getActivity().getApplicationContext());
                    playerModel.replaceQueue(songs);
                    playerModel.playById(songs.get(0).mSongId);
                    CommonToast.show(getActivity(), "正在播放已加载的 " + songs.size() + " 首收藏歌曲");
                }
                else
                {
                    CommonToast.show(getActivity(), "暂无收藏");
                }
            }
        });
        Button addCheckedButton = (Button) rootView.findViewById(R.id.checkbox_add);
        addCheckedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Replaces the play queue with the loaded favorites, the same as the play button,
                // but does not start playback.
                ArrayList<PlayerTask> songs = favoriteSongTable.getFavoriteTasks();
                if (!songs.isEmpty())
                {
                    PlayerModel playerModel = PlayerModel.getInstance(getActivity().getApplicationContext());
                    playerModel.replaceQueue(songs);
                    CommonToast.show(getActivity(), "已添加 " + songs.size() + " 首歌曲到播放列表");
                }
                else
                {
                    CommonToast.show(getActivity(), "暂无收藏");
                }
            }
        });
        Button downloadCheckedButton = (Button) rootView.findViewById(R.id.checkbox_download);
        downloadCheckedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Enqueues one download per non-null task. Each file path is built from the song's
                // id, name and album name. A single toast covers the whole batch.
                ArrayList<PlayerTask> songs = favoriteSongTable.getFavoriteTasks();
                if (!songs.isEmpty())
                {
                    DownloadModel downloadModel = DownloadModel.getInstance(ZanplayerApplication.getAppContext());

                    for (PlayerTask song : songs)
                    {
                        if (song != null)
                        {
                            String filePath = MutilScreenConfig.getSongFilePath(
                                    getActivity(), song.mSongId,
                                    song.mSongName, song.mAlbumName
                                               );
                            downloadModel.enqueueTask(
                                    song.mPlayUrl, song.mSongId,
                                    filePath, song.mAlbumUrl, song.mSingerName, song.mNoDown
                                           );
                        }
                    }
                    CommonToast.show(getActivity(), "已添加到下载列表");
                }
                else
                {
                    CommonToast.show(getActivity(), "暂无收藏");
                }
            }
        });
        refreshListView = (PullToRefreshSimpleListView) rootView.findViewById(R.id.listview);
        refreshListView.setOnRefreshingListener(this);
        refreshListView.setPullToRefreshEnabled(true);
        // Header pulls are enabled here; the header and footer are completed from the table
        // listener and from the handlers below.
        refreshListView.setFooterMode(33);
        listView = refreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        loggedIn = LoginHelper.getInstance(getActivity()).hasBduss();
        favoriteSongTable = FavoriteSongTable.getInstance(getActivity());
        tableListener = new FavoriteSongTable.IFavoriteSongListener()
        {
            @Override
            public void onDataChanged()
            {
                // Re-reads every task from the table and replaces the adapter's songs with them.
                showSongs(favoriteSongTable.getFavoriteTasks());
            }

            @Override
            public void onPageLoaded()
            {
                // Ends the loading state: reveals the list and the control bar, reloads the tasks
                // and closes any pull in progress. The header and footer are both told whether the
                // table has more pages.
                listView.setVisibility(View.VISIBLE);
                playControlBar.setVisibility(View.VISIBLE);
                emptyPanel.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                showSongs(favoriteSongTable.getFavoriteTasks());
                refreshListView.onRefreshComplete();
                refreshListView.onHeaderRefreshComplete(
                        favoriteSongTable.hasMore(),
                        0
                                               );
                refreshListView.onFooterRefreshComplete(
                        favoriteSongTable.hasMore(),
                        0
                                             );
            }

            @Override
            public void onLocalLoaded()
            {
            }
        };
        favoriteSongTable.addListener(tableListener);
        // When logged in, refreshes and keeps the list and control bar hidden behind the loading
        // frame until onPageLoaded. Otherwise it shows the tasks the table already holds.
        if (loggedIn)
        {
            // 已登录，刷新收藏数据并显示加载中
            favoriteSongTable.refresh();
            listView.setVisibility(View.GONE);
            playControlBar.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
        }
        else
        {
            // 未登录，直接显示已有数据
            showSongs(favoriteSongTable.getFavoriteTasks());
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // The table outlives this view, so the listener added in onCreateView leaves with it.
        favoriteSongTable.removeListener(tableListener);
        super.onDestroyView();
    }

    /**
     * 根据ID删除收藏库中的数据
     *
     * @param ids 要删除的歌曲ID
     */
    public void deleteSelected(ArrayList<String> ids)
    {
        // Null or empty ID lists leave both the table and the list untouched.
        if (ids == null || ids.size() <= 0)
        {
            return;
        }
        for (String id : ids)
        {
            // Each placeholder task carries only mSongId; its other fields keep their defaults.
            PlayerTask song = new PlayerTask();
            song.mSongId = id;
            if (favoriteSongTable != null)
            {
                favoriteSongTable.removeFavorite(song, false);
            }
        }
        // After the table removals, the adapter drops its selected songs. The edit button is
        // relabeled 完成 while edit mode stays on.
        adapter.removeSelectedSongs();
        editButton.setText("完成");
    }

    @Override
    public void onHeaderRefreshing()
    {
        // 重新拉取收藏数据
        favoriteSongTable.refresh();
        // Logged out, refresh sends nothing, so no page load ends the pull.
        if (!LoginHelper.getInstance(getActivity()).hasBduss()) refreshListView.onRefreshComplete();
    }

    @Override
    public void onFooterRefreshing()
    {
        // 加载更多收藏数据
        if (!favoriteSongTable.loadNextPage() || !LoginHelper.getInstance(getActivity()).hasBduss())
        {
            // 没有更多数据时，更新底部状态
            refreshListView.onFooterRefreshComplete(false, 0);
        }
        // 否则在上拉完成回调函数中修改状态
    }

    /**
     * 显示歌曲列表
     *
     * @param songs 要显示的数据
     */
    public void showSongs(ArrayList<PlayerTask> songs)
    {
        // Returns quietly if a table callback arrives before onCreateView has created the adapter.
        if (adapter == null)
        {
            return;
        }
        // Both branches pass the same value to setSongs, so null reaches the adapter as null.
        if (songs == null)
        {
            adapter.setSongs(null);
        }
        else
        {
            adapter.setSongs(songs);
        }
    }
}
