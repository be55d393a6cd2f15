/*
 * Shows the user's favorite albums in a pull-to-refresh list, with a multi-select edit mode for
 * deleting them. onCreateView builds everything: tab and back buttons, the edit, select-all and
 * delete buttons, the list adapter, and a listener on the table from
 * FavoriteAlbumTable.getInstance, which onDestroyView removes again. Albums flow from the table's
 * callbacks into showAlbums, then into the adapter, whose onDataChanged callback switches between
 * the list and the empty panel. When logged in, the first load starts with refresh, and a loading
 * frame stays up until onPageLoaded; otherwise the table's current nodes are shown at once. Header
 * and footer pulls call refresh and loadNextPage on the same table.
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
import com.britenia.zanplayer.business.adapter.AlbumsSinglelineListAdapter;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.component.dbmanager.FavoriteAlbumTable;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;

import java.util.ArrayList;

public class FragmentFavoriteAlbums extends Fragment implements PullToRefreshBase.IRefreshingListener {
    private PullToRefreshSimpleListView refreshListView;
    private ListView listView;
    private AlbumsSinglelineListAdapter albumAdapter;

    private LinearLayout listContainer;
    private FavoriteAlbumTable favoriteAlbumTable;
    private FavoriteAlbumTable.IFavoriteAlbumListener tableListener;

    /**
     * Set only in onAttach, and only when the host Context implements IFragmentPageCallback; it
     * stays null otherwise, so every use checks it first.
     */
    private IFragmentPageCallback pageCallback = null;

    private Button editButton;
    private Button selectAllButton;
    private Button deleteSelectedButton;
    private LinearLayout bottomBar;
    private View emptyPanel;
    private TextView emptyPanelText;
    private View loadingFrame;
    private Button songSearchButton;
    private Button albumSearchButton;
    private Button singerSearchButton;
    private Button boxSearchButton;
    /**
     * Read once in onCreateView to pick the first load path; the refresh callbacks ask LoginHelper
     * again rather than reading this field.
     */
    private boolean isLoggedIn;

    /**
     * Only when getParentFragment() is a FragmentFavoritePager does this layout hide its own title bar and tab
     * row.
     */
    private void hideTitleAndTabs(View root) {
        if (getParentFragment() instanceof FragmentFavoritePager) {
            root.findViewById(R.id.title_frame).setVisibility(View.GONE);
            root.findViewById(R.id.favorite_tabs).setVisibility(View.GONE);
        }
    }

    /**
     * getParentFragment() is tried first as a FavoriteTabHost and pageCallback is the fallback. With neither
     * present, the tab click does nothing.
     */
    private void notifyTabChanged(int tabIndex) {
        if (getParentFragment() instanceof FavoriteTabHost) {
            ((FavoriteTabHost) getParentFragment()).selectTab(tabIndex);
        } else if (pageCallback != null) {
            pageCallback.onPageSelected(tabIndex);
        }
    }

    /**
     * Returns early when the mode is unchanged, so repeated calls leave the buttons alone. It
     * needs onCreateView to have run, since the adapter, bottom bar and edit button are assigned
     * there.
     */
    public void setEditMode(boolean isEditMode) {
        if (albumAdapter.isEditMode() == isEditMode) {
            return;
        }

        if (isEditMode) {
            albumAdapter.setEditMode(true);
            bottomBar.setVisibility(View.VISIBLE);
            editButton.setText("取消");
        } else {
            // The selection is cleared before edit mode is turned off, so an old selection never
            // carries into the next edit session.
            albumAdapter.clearSelection();
            albumAdapter.setEditMode(false);
            bottomBar.setVisibility(View.GONE);
            editButton.setText("多选");

        }
        // Redraws every row in the new mode.
        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IFragmentPageCallback) {
            pageCallback = (IFragmentPageCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_page_favorite_album, container, false);
        hideTitleAndTabs(root);

        // 沉浸式
        if(root.findViewById(R.id.ll_base) != null){
            root.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()),0,0);
        }

        listContainer = (LinearLayout) root.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = root.findViewById(R.id.listview_emptypanel);
        emptyPanelText = (TextView) root.findViewById(R.id.textview_emptypanel_text1);
        emptyPanelText.setText("你还没有收藏过任何专辑");

        bottomBar = (LinearLayout) root.findViewById(R.id.relativelayout_bottom);
        loadingFrame = root.findViewById(R.id.loading_frame);

        songSearchButton = (Button) root.findViewById(R.id.song_search_result);
        albumSearchButton = (Button) root.findViewById(R.id.album_search_result);
        singerSearchButton = (Button) root.findViewById(R.id.singer_search_result);
        boxSearchButton = (Button) root.findViewById(R.id.box_search_result);
        // The album button is shown as the current tab, and the other three buttons forward tab
        // indices 1, 2 and 3 through notifyTabChanged.
        albumSearchButton.setSelected(true);
        songSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyTabChanged(1);
            }
        });
        singerSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyTabChanged(2);
            }
        });
        boxSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyTabChanged(3);
            }
        });
        ImageButton backButton = (ImageButton) root.findViewById(R.id.btn_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageCallback != null) {
                    pageCallback.goBack();
                }
            }
        });

        editButton = (Button) root.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode can only be toggled while the list has rows, so an empty list never
                // enters it.
                if (albumAdapter != null && albumAdapter.getCount() > 0) {
                    setEditMode(!albumAdapter.isEditMode());
                }
            }
        });


        TextView titleView = (TextView) root.findViewById(R.id.textview_title);
        titleView.setText("我的收藏");

        selectAllButton = (Button) root.findViewById(R.id.chk_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                albumAdapter.toggleSelectAll();
                albumAdapter.notifyDataSetChanged();
            }
        });
        deleteSelectedButton = (Button) root.findViewById(R.id.chk_delete_select);
        deleteSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteAlbums returns without doing anything when this list is null or empty.
                deleteAlbums(albumAdapter.getSelectedIds());
            }
        });

        // The button listeners above read albumAdapter only when clicked, so creating it here,
        // after they are set up, is enough.
        albumAdapter = new AlbumsSinglelineListAdapter(getActivity());
        albumAdapter.setListener(new AlbumsSinglelineListAdapter.AdapterListener() {

            @Override
            public void onItemClick(ShowDataNode item) {
                if (pageCallback != null) {
                    pageCallback.onDataItemClick(1, item);
                }
            }

            @Override
            public void onSelectionChanged() {
                // With 0 selected, the delete button turns gray with a plain label and select-all
                // is reset. With 3 selected, it turns green and reads "删除(3)", and the select-all
                // label becomes "取消全选" only when every row is selected.
                int selectedCount = albumAdapter.getSelectedCount();
                if(selectedCount == 0) {
                    deleteSelectedButton.setTextColor(0xFF333333);
                    deleteSelectedButton.setText("删除");
                    selectAllButton.setText(R.string.text_select_all);
                }
                else {
                    deleteSelectedButton.setTextColor(getResources().getColor(R.color.main_green_color));
                    deleteSelectedButton.setText("删除(" + selectedCount + ")");
                    selectAllButton.setText(albumAdapter.isAllSelected() ? "取消全选" : "全选");
                }

            }

            @Override
            public void onDataChanged() {
                // Either branch hides the loading frame, so the first data change ends the loading
                // state. An empty list also leaves edit mode and hides the edit button.
                if (albumAdapter.getCount() == 0) {
                    setEditMode(false);
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                } else {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        });

        refreshListView = (PullToRefreshSimpleListView) root
                .findViewById(R.id.listview);
        // The fragment itself receives the pulls, through onHeaderRefreshing and
        // onFooterRefreshing.
        refreshListView.setOnRefreshingListener(this);
        refreshListView.setPullToRefreshEnabled(true);
        refreshListView.setFooterMode(33);
        listView = refreshListView.getRefreshableView();
        listView.setAdapter(albumAdapter);

        isLoggedIn = LoginHelper.getInstance(getActivity()).hasBduss();
        favoriteAlbumTable = FavoriteAlbumTable.getInstance(getActivity());
        tableListener = new FavoriteAlbumTable.IFavoriteAlbumListener() {
            @Override
            public void onDbLoaded() {

            }

            @Override
            public void onPageLoaded() {
                // The list is shown before showAlbums runs; if the nodes turn out to be empty, the
                // adapter's onDataChanged then swaps in the empty panel. Both the header and the
                // footer refresh are ended here, and the footer is told whether the table has more
                // pages.
                listContainer.setVisibility(View.VISIBLE);
                emptyPanel.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                showAlbums(favoriteAlbumTable.getFavoriteNodes());
                refreshListView.onRefreshComplete();
                refreshListView.onFooterRefreshComplete(favoriteAlbumTable.hasMore(), 0);
                refreshListView.onFooterRefreshComplete(favoriteAlbumTable.hasMore(), 0);
            }

            @Override
            public void onDataChanged() {
                // Re-renders from the table whenever it reports a change, without touching the
                // refresh state.
                showAlbums(favoriteAlbumTable.getFavoriteNodes());
            }
        };
        // The listener is added before refresh is called, so a page-loaded callback fired during
        // refresh still reaches this view.
        favoriteAlbumTable.addListener(tableListener);
        // Logged in, the list and empty panel stay hidden behind the loading frame until
        // onPageLoaded. Logged out, whatever the table holds now goes straight to the adapter.
        if (isLoggedIn) {
            favoriteAlbumTable.refresh();
            listContainer.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
        } else {
            showAlbums(favoriteAlbumTable.getFavoriteNodes());
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // The table outlives this view, so the listener added in onCreateView leaves with it.
        favoriteAlbumTable.removeListener(tableListener);
        super.onDestroyView();
    }

    /**
     * Does nothing for a null or empty list. Each id is wrapped in a fresh ShowDataNode with only
     * albumId set and passed to removeFavorite with false. The rows are then dropped through the
     * adapter's own removeSelected, which goes by the adapter's current selection rather than by
     * albumIds. The edit button label is set to "完成" without leaving edit mode here.
     */
    public void deleteAlbums(ArrayList<String> albumIds) {
        if(albumIds == null || albumIds.size() <= 0) {
            return;
        }
        ShowDataNode node;
        for(String albumId : albumIds){
            node = new ShowDataNode();
            node.albumId = albumId;
            // Checked on every pass, so a missing table skips the removals but the adapter rows
            // are still dropped below.
            if (favoriteAlbumTable != null) {
                favoriteAlbumTable.removeFavorite(node, false);
            }
        }
        albumAdapter.removeSelected();
        editButton.setText("完成");
    }

    @Override
    public void onHeaderRefreshing() {
        // When logged in, the pull is ended later by onPageLoaded.
        favoriteAlbumTable.refresh();
        // Logged out, refresh sends nothing, so no page load ends the pull.
        if (!LoginHelper.getInstance(getActivity()).hasBduss()) refreshListView.onRefreshComplete();
    }

    /**
     * Returns early before onCreateView has created the adapter. A null list is passed on to the
     * adapter as null.
     */
    public void showAlbums(ArrayList<ShowDataNode> datas) {
        if (albumAdapter == null) {
            return;
        }
        if (datas == null) {
            albumAdapter.setData(null);
        } else {
            albumAdapter.setData(datas);
        }
    }

    @Override
    public void onFooterRefreshing() {
        // When loadNextPage returns false, or the user is logged out, the footer is ended at once
        // and marked as having no more pages. Otherwise onPageLoaded ends it once the page
        // arrives.
        boolean skiped = favoriteAlbumTable.loadNextPage();
        if (!skiped || !LoginHelper.getInstance(getActivity()).hasBduss()) {
            refreshListView.onFooterRefreshComplete(false, 0);
        }
    }
}
