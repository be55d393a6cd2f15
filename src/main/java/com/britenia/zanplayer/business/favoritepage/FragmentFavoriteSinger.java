/*
 * Shows the user's favorite singers in a pull-to-refresh list, with tab buttons for the other
 * favorite pages, a back button and a multi-select mode for deleting entries. onCreateView wires
 * the views, creates the adapter and registers a listener on the FavoriteSingerTable. When logged
 * in, it asks the table to refresh and shows a loading frame until onLoadFinished arrives;
 * otherwise it shows the table's nodes at once. Table callbacks push data into the adapter through
 * showSingers, and the adapter's callbacks switch between the empty panel and the list and keep
 * the bottom bar labels in step with the selection.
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
import com.britenia.zanplayer.business.adapter.SingersSinglelineListAdapter;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.component.dbmanager.FavoriteSingerTable;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;

import java.util.ArrayList;

public class FragmentFavoriteSinger extends Fragment implements PullToRefreshBase.IRefreshingListener
{
    private PullToRefreshSimpleListView refreshListView;
    private ListView                    listView;
    private SingersSinglelineListAdapter adapter;
    private FavoriteSingerTable favoriteSingerTable;
    /**
     * Kept so that onDestroyView removes exactly the listener that onCreateView added to the
     * table.
     */
    private FavoriteSingerTable.IFavoriteSingerListener tableListener;
    private Button songSearchButton;
    private Button albumSearchButton;
    private Button singerSearchButton;
    private Button boxSearchButton;
    /**
     * Set in onAttach only when the host activity implements IFragmentPageCallback. While it is
     * null, the back button and item clicks do nothing, and so do tab switches unless the parent
     * is a FavoriteTabHost.
     */
    private IFragmentPageCallback pageCallback = null;
    private LinearLayout listContainer;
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
     * clears the selection before switching the adapter off, so no old selection is still there
     * when edit mode is entered again. Asking for the mode the adapter is already in returns at
     * once; this matters because onDataChanged calls setEditMode(false) on every empty list.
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
        // Uses the favorite album layout; this page differs in its empty text, its selected tab
        // and the adapter it fills.
        View rootView = inflater.inflate(R.layout.fragment_page_favorite_album, container, false);
        hideTabsForPager(rootView);
        // Pads the base layout down by the status bar height; when the layout has no ll_base view,
        // the padding is skipped.
        if(rootView.findViewById(R.id.ll_base)!=null){
            rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()),0,0);
        }
        listContainer = (LinearLayout) rootView.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = rootView.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView) rootView.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("你还没有关注过任何歌手");
        bottomBar = (LinearLayout) rootView.findViewById(R.id.relativelayout_bottom);
        loadingFrame = rootView.findViewById(R.id.loading_frame);
        songSearchButton = (Button) rootView.findViewById(R.id.song_search_result);
        albumSearchButton = (Button) rootView.findViewById(R.id.album_search_result);
        singerSearchButton = (Button) rootView.findViewById(R.id.singer_search_result);
        boxSearchButton = (Button) rootView.findViewById(R.id.box_search_result);
        // 当前所在的Tab默认选中
        singerSearchButton.setSelected(true);
        songSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 切换到歌曲tab
                switchTab(1);
            }
        });
        albumSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 切换到专辑tab
                switchTab(0);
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
                // deleteSelected removes these IDs from the table and then drops the selected rows
                // from the adapter.
                deleteSelected(adapter.getSelectedIds());
            }
        });
        adapter = new SingersSinglelineListAdapter(getActivity());
        adapter.setListener(new SingersSinglelineListAdapter.AdapterListener()
        {
            @Override
            public void onItemClick(ShowDataNode data)
            {
                if (pageCallback != null)
                {
                    // Forwards the tapped node to the host along with the fixed value 3; without a
                    // host callback the tap does nothing.
                    pageCallback.onDataItemClick(3, data);
                }
            }

            @Override
            public void onSelectionChanged()
            {
                // Relabels the bottom bar from the selection count. With 0 selected, the delete
                // button is grey and reads plain 删除. With 3 selected, it turns the main green and
                // reads 删除(3), and the select-all button reads 取消全选 once every row is selected.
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
                // An empty list forces edit mode off and swaps the list for the empty panel; a
                // non-empty list shows the list and the edit button. Both branches hide the
                // loading frame.
                if (adapter.getCount() == 0)
                {
                    setEditMode(false);
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                }
                else
                {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        });

        refreshListView = (PullToRefreshSimpleListView) rootView.findViewById(R.id.listview);
        refreshListView.setOnRefreshingListener(this);
        refreshListView.setPullToRefreshEnabled(true);
        refreshListView.setFooterMode(33);
        listView = refreshListView.getRefreshableView();
        listView.setAdapter(adapter);

        favoriteSingerTable = FavoriteSingerTable.getInstance(getActivity());
        tableListener = new FavoriteSingerTable.IFavoriteSingerListener()
        {
            @Override
            public void onDataInserted()
            {
                // Re-reads every node from the table after an insert and replaces the adapter's
                // data with them.
                showSingers(favoriteSingerTable.getNodes());
            }

            @Override
            public void onLoadFinished()
            {
                // Ends the loading state: reveals the list, reloads the nodes and closes any pull
                // in progress. The header and footer are both told whether the table has more
                // pages.
                listContainer.setVisibility(View.VISIBLE);
                emptyPanel.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                showSingers(favoriteSingerTable.getNodes());
                refreshListView.onRefreshComplete();
                refreshListView.onHeaderRefreshComplete(
                        favoriteSingerTable.hasMore(),
                        0
                                              );
                refreshListView.onFooterRefreshComplete(
                        favoriteSingerTable.hasMore(),
                        0
                                            );
            }

            @Override
            public void onDataLoaded()
            {
            }
        };
        favoriteSingerTable.addListener(tableListener);
        // Login state decides the first display: either a refresh, with the loading frame shown
        // until onLoadFinished, or the nodes the table already holds, shown right away.
        if (LoginHelper.getInstance(getActivity()).hasBduss())
        {
            // 已登录，刷新收藏数据并显示加载中
            favoriteSingerTable.refresh();
            listContainer.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
        }
        else
        {
            // 未登录，直接显示已有数据
            showSingers(favoriteSingerTable.getNodes());
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // The table outlives this view, so the listener added in onCreateView leaves with it.
        favoriteSingerTable.removeListener(tableListener);
        super.onDestroyView();
    }

    /**
     * 根据ID删除收藏库中的数据
     *
     * @param ids 要删除的歌手ID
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
            // Each placeholder node carries only singerId; its other fields keep their defaults.
            ShowDataNode data = new ShowDataNode();
            data.singerId = id;
            if (favoriteSingerTable != null)
            {
                favoriteSingerTable.removeFavorite(data, false);
            }
        }
        // After the table removals, the adapter drops its selected rows. The edit button is
        // relabeled 完成 while edit mode stays on.
        adapter.removeSelected();
        editButton.setText("完成");
    }

    @Override
    public void onHeaderRefreshing()
    {
        // 重新拉取收藏数据
        favoriteSingerTable.refresh();
        // Logged out, refresh sends nothing, so no load ends the pull.
        if (!LoginHelper.getInstance(getActivity()).hasBduss()) refreshListView.onRefreshComplete();
    }

    /**
     * 显示歌手列表
     *
     * @param singers 要显示的数据
     */
    public void showSingers(ArrayList<ShowDataNode> singers)
    {
        // Returns quietly if a table callback arrives before onCreateView has created the adapter.
        if (adapter == null)
        {
            return;
        }
        // Both branches pass the same value to setData, so null reaches the adapter as null.
        if (singers == null)
        {
            adapter.setData(null);
        }
        else
        {
            adapter.setData(singers);
        }
    }

    @Override
    public void onFooterRefreshing()
    {
        // 加载更多收藏数据
        if (!favoriteSingerTable.loadNextPage() || !LoginHelper.getInstance(getActivity()).hasBduss())
        {
            // 没有更多数据时，更新底部状态
            refreshListView.onFooterRefreshComplete(false, 0);
        }
        // 否则在上拉完成回调函数中修改状态
    }
}
