/*
 * Shows the signed-in user's favorited boxes in a pull-to-refresh list, loaded one page at a time,
 * and lets the user select several and delete them. loadBoxes sends the page request, and its
 * callback updates the shared paging fields (nextPage, hasMore, loading) and boxList before
 * posting MSG_LOAD_BOXES. The handler then pushes boxList into the adapter and closes the header
 * and footer refresh indicators on the handler's thread. Deletion goes confirmDelete, then the
 * dialog, then deleteBoxes, which sends one cancel request per id and removes the rows from the
 * adapter without waiting for replies. Tab buttons go to a FavoriteTabHost parent when there is
 * one, otherwise to pageCallback.
 */
package com.britenia.zanplayer.business.favoritepage;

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
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.adapter.BoxListSinglelineListAdapter;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.component.dbmanager.FavoriteBoxTable;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentFavoriteBox extends BaseFragment implements PullToRefreshBase.IRefreshingListener {
    /**
     * Used both as the request's limit and as the end-of-list test: a page holding fewer items
     * than this sets hasMore to false.
     */
    private static final int PAGE_SIZE = 20;
    private BoxListSinglelineListAdapter adapter;
    private Button albumTab;
    private Button singerTab;
    private Button boxTab;
    private Button songTab;
    private Button editButton;
    private ListView listView;
    private Button deleteButton;
    private TextView emptyText;
    private Button selectAllButton;
    private View emptyPanel;
    private LinearLayout bottomBar;
    private LinearLayout listContainer;
    private PullToRefreshSimpleListView refreshListView;
    private View loadingView;
    private FavoriteBoxTable favoriteBoxTable;
    /**
     * Read once in onCreateView and not refreshed afterwards.
     */
    private boolean loggedIn;
    /**
     * Items gathered across all pages so far; null before the first page succeeds and after a
     * pull-down reset, and the handler only touches the list views while it is non-null.
     */
    private BoxListModel boxList = null;

    /**
     * Indexes follow the pager's tab order: 0 album, 1 song, 2 singer.
     */
    private void openTab(int index) {
        if (getParentFragment() instanceof FavoriteTabHost) {
            ((FavoriteTabHost)getParentFragment()).selectTab(index);
            return;
        }
        if (pageCallback != null) {
            pageCallback.onPageSelected(index);
        }
    }

    /**
     * Inside the pager, the pager's own title bar and tab row are used instead, so this fragment
     * hides its copies.
     */
    private void hideTitleBar(View v) {
        if (getParentFragment() instanceof FragmentFavoritePager) {
            v.findViewById(R.id.title_frame).setVisibility(View.GONE);
            v.findViewById(R.id.favorite_tabs).setVisibility(View.GONE);
        }
    }

    private final int MSG_LOAD_BOXES = 10001;
    private final int MSG_DELETE_DONE = 10002;

    /**
     * 1-based page number of the next request; a pull-down resets it to 1.
     */
    private int nextPage = 1;
    /**
     * Becomes false once a page returns fewer than PAGE_SIZE items.
     */
    private boolean hasMore = true;
    /**
     * Set while a request is in flight, so footer pulls don't send duplicate requests.
     */
    private boolean loading = false;

    private void loadBoxes() {
        // With no login, nothing is requested; the message is still posted so the handler closes
        // the refresh indicators.
        if (!LoginHelper.getInstance(getContext()).hasBduss()) {
            handler.sendEmptyMessage(MSG_LOAD_BOXES);
            return;
        }
        // The nextPage > 1 test keeps page 1 requestable even if hasMore is false.
        if (loading || (!hasMore && nextPage > 1)) return;
        // Captured so the callback can compare it with nextPage after a reset.
        final int page = nextPage;
        loading = true;
        String url = "https://" + Urls.apiHost + "/fav/boxes?limit=" + PAGE_SIZE
                + "&page=" + page
                + "&token=" + LoginHelper.getInstance(getContext()).getEncodedBduss()
                + "&bduss=" + LoginHelper.getInstance(getContext()).getBdussOrDefault();
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                // A response for a page other than nextPage belongs to a list that a pull-down
                // has since reset, and is dropped.
                if (page != nextPage) return;
                // On a failure the paging fields stay unchanged, so the next footer pull asks for
                // the same page again.
                if (e != null || result == null || result.length() == 0) {
                    loading = false;
                    handler.sendEmptyMessage(MSG_LOAD_BOXES);
                    return;
                }
                try {
                    BoxListModel page_data = JsonUtil.fromJson(result, BoxListModel.class);
                    int received = (page_data != null && page_data.mItems != null)
                            ? page_data.mItems.size() : 0;
                    // Page 1 replaces the list and forces a non-null, possibly empty mItems, so
                    // the handler shows the empty panel instead of doing nothing.
                    if (page == 1) {
                        boxList = page_data;
                        if (boxList == null) boxList = new BoxListModel();
                        if (boxList.mItems == null) boxList.mItems = new ArrayList<>();
                    } else if (boxList != null && page_data != null && page_data.mItems != null) {
                        boxList.mItems.addAll(page_data.mItems);
                    }
                    // Example: 20 items received sets hasMore true and nextPage to page + 1; 7
                    // items sets hasMore false, and later footer pulls finish at once in
                    // onFooterRefreshing.
                    hasMore = received >= PAGE_SIZE;
                    nextPage = page + 1;
                    loading = false;
                    handler.sendEmptyMessage(MSG_LOAD_BOXES);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    loading = false;
                    handler.sendEmptyMessage(MSG_LOAD_BOXES);
                }
            }
        });
    }

    /**
     * Sends one cancel request for a single box id; an id of 0 is skipped.
     */
    private void cancelBox(int boxId) {
        if (boxId == 0) {
            return;
        }

        String reportUrl = "/fav/box";
        Map<String, Object> _param = new HashMap<String, Object>();
        _param.put("action", "cancel");
        _param.put("boxId", boxId);
        _param.put("f", "json");
        String albumUrl = Urls.buildUrl(getContext(), reportUrl, _param);
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(albumUrl),
                new AsyncHttpClient.StringCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        // Any non-empty reply body posts the success toast, whatever it contains;
                        // an empty or missing body shows nothing.
                        if (result == null || result.length() == 0) {
                            return;
                        }
                        handler.sendEmptyMessage(MSG_DELETE_DONE);
                    }
                });
    }

    /**
     * Each id gets its own request, so a multi-box delete can show the success toast once per
     * reply.
     */
    private void cancelBoxes(ArrayList<Integer> boxIdList) {
        if (!LoginHelper.getInstance(getContext()).hasBduss()) {
            return;
        }
        if (boxIdList == null || boxIdList.size() == 0) {
            return;
        }

        for (int i = 0; i < boxIdList.size(); i++) {
            int boxId = boxIdList.get(i);
            cancelBox(boxId);
        }
    }

    /**
     * The list is used only for the empty check and the count shown in the dialog; on confirm, the
     * adapter's current selection is read again.
     */
    private void confirmDelete(final ArrayList boxIdList) {
        if (boxIdList == null || boxIdList.size() == 0) {
            CommonToast.show(getContext(), "请选择要删除的歌单", Toast.LENGTH_LONG);
            return;
        }

        CommonDialog commonDialog = new CommonDialog(getActivity(), "删除歌单", "确定要删除这" + boxIdList.size() + "个收藏的歌单吗？",
                "确定", "取消");
        commonDialog.setCallBack(new CommonDialog.ICallBack() {
            @Override
            public boolean onDialogButton(Dialog dialog, int whichButton) {
                // Button 0 is treated as the confirm choice; the loading overlay is hidden again
                // when the adapter reports a data change.
                if (whichButton == 0) {
                    loadingView.setVisibility(View.VISIBLE);
                    deleteBoxes(adapter.getSelectedIds());
                }
                return true;
            }
        });
        commonDialog.show();
    }

    /**
     * Does nothing if the adapter is already in the requested mode. Leaving edit mode clears the
     * selection, so entering it again starts with nothing selected.
     */
    public void setEditMode(boolean bIsEdit) {
        if (adapter.isEditMode() == bIsEdit)
            return;

        if (bIsEdit) {
            adapter.setEditMode(true);
            bottomBar.setVisibility(View.VISIBLE);
            editButton.setText("取消");
        } else {
            adapter.clearSelection();
            adapter.setEditMode(false);
            bottomBar.setVisibility(View.GONE);
            editButton.setText("多选");
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_page_favorite_box, container, false);
        hideTitleBar(v);

        // Pads the root by the status bar height so content starts below it.
        if (v.findViewById(R.id.ll_base) != null) {
            v.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        listContainer = (LinearLayout)v.findViewById(R.id.linearlayout_listviewcontainer);

        emptyPanel = v.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView)v.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("您还没有收藏过歌单");

        bottomBar = (LinearLayout)v.findViewById(R.id.relativelayout_bottom);
        loadingView = v.findViewById(R.id.loading_frame);
        songTab = v.findViewById(R.id.song_search_result);
        albumTab = v.findViewById(R.id.album_search_result);
        singerTab = v.findViewById(R.id.singer_search_result);
        boxTab = v.findViewById(R.id.box_search_result);
        boxTab.setSelected(true);

        songTab.setOnClickListener((v1) -> openTab(1));
        albumTab.setOnClickListener((v1) -> openTab(0));
        singerTab.setOnClickListener((v1) -> openTab(2));

        editButton = (Button)v.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Edit mode can't be entered while the list is empty.
                if (adapter == null || adapter.getCount() <= 0)
                    return;
                setEditMode(!adapter.isEditMode());
            }
        });

        ((ImageButton)v.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pageCallback != null) {
                    pageCallback.goBack();
                }
            }
        });

        selectAllButton = (Button)v.findViewById(R.id.chk_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adapter.toggleSelectAll();

                adapter.notifyDataSetChanged();
            }
        });

        deleteButton = (Button)v.findViewById(R.id.chk_delete_select);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentFavoriteBox.this.confirmDelete(adapter.getSelectedIds());
            }
        });

        TextView titleTextView = (TextView)v.findViewById(R.id.textview_title);
        titleTextView.setText("我的收藏");

        adapter = new BoxListSinglelineListAdapter(getActivity());
        adapter.hideMoreButton = true;
        adapter.setListener(new BoxListSinglelineListAdapter.AdapterListener() {
            @Override
            public void onMoreClick(int pos, BoxModel boxModel) {

            }

            // Keeps the delete label, which shows the selected count, and the select-all label in
            // step with the adapter's selection.
            @Override
            public void onSelectionChanged() {
                int selectCount = adapter.getSelectedCount();
                if (selectCount == 0) {
                    deleteButton.setTextColor(0xff333333);
                    deleteButton.setText("删除");
                    selectAllButton.setText(R.string.text_select_all);
                } else {
                    deleteButton.setTextColor(getResources().getColor(R.color.main_green_color));
                    deleteButton.setText("删除(" + selectCount + ")");
                    selectAllButton.setText(adapter.isAllSelected() ? "取消全选" : "全选");
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDataChanged() {
                if (adapter.getCount() == 0) {
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemClick(BoxModel boxModel) {
                if (pageCallback != null) {
                    ShowDataNode node = new ShowDataNode();
                    node.boxId = "" + boxModel.boxId;
                    node.boxName = boxModel.boxName;
                    node.songCount = "" + boxModel.songNum;
                    node.coverUrl = boxModel.boxCover;
                    pageCallback.onDataItemClick(4, node);
                }
            }
        });

        refreshListView = (PullToRefreshSimpleListView)v.findViewById(R.id.listview);
        refreshListView.setOnRefreshingListener(this);
        refreshListView.setPullToRefreshEnabled(true);
        refreshListView.setFooterMode(33);
        refreshListView.setPullToRefreshFooterVisibility(View.VISIBLE);

        refreshListView.setVisibility(View.VISIBLE);

        listView = refreshListView.getRefreshableView();
        listView.setAdapter(adapter);

        // When logged in, the loading overlay stays up until the first MSG_LOAD_BOXES reaches the
        // handler.
        loggedIn = LoginHelper.getInstance(getActivity()).hasBduss();
        if (loggedIn) {
            loadBoxes();
            listContainer.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
            emptyText.setText("登录后可收藏歌单");
            emptyPanel.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onHeaderRefreshing() {
        nextPage = 1;
        hasMore = true;
        loading = false;
        boxList = null;
        adapter.setData(null);
        loadBoxes();
    }

    @Override
    public void onFooterRefreshing() {
        // When there is nothing to load, the footer is closed at once so its spinner does not stay
        // up.
        if (hasMore && !loading) {
            loadBoxes();
        } else {
            refreshListView.onFooterRefreshComplete(false, 0);
        }
    }

    /**
     * Rows are removed from the adapter as soon as the requests are sent, whether or not the
     * server accepts them.
     */
    public void deleteBoxes(ArrayList<Integer> selectedIds) {
        if (adapter == null) return;
        if (selectedIds != null && selectedIds.size() > 0) {
            cancelBoxes(selectedIds);
            adapter.removeSelected();
            editButton.setText("完成");
        }
    }

    /**
     * Sets adapter data directly, bypassing boxList and the paging fields.
     */
    public void setBoxes(ArrayList<BoxModel> arrData) {
        if (adapter == null) return;
        if (arrData == null) {
            adapter.setData(null);
        } else {
            adapter.setData(arrData);
        }
    }

    /**
     * Receives messages posted from the network callbacks and does all list view updates on the
     * handler's own thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DELETE_DONE: {
                    CommonToast.show(getContext(), "删除成功", Toast.LENGTH_LONG);
                    break;
                }
                case MSG_LOAD_BOXES: {
                    // boxList is still null when no login is available or the first page failed;
                    // then only the refresh indicators are closed.
                    if (boxList != null) {
                        if (boxList.mItems == null || boxList.mItems.size() == 0) {
                            listContainer.setVisibility(View.GONE);
                            emptyPanel.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            emptyText.setText("你还没有收藏过任何歌单");
                            adapter.setData(null);
                        } else {
                            listContainer.setVisibility(View.VISIBLE);
                            emptyPanel.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            if (adapter == null) {
                                return;
                            }
                            adapter.setData(boxList.mItems);
                        }
                    }
                    if (refreshListView != null) {
                        refreshListView.onRefreshComplete();
                        // Passing hasMore tells the footer whether further pages can be pulled.
                        refreshListView.onFooterRefreshComplete(hasMore, 0);
                        refreshListView.onFooterRefreshComplete(hasMore, 0);
                    }
                    break;
                }
            }
        }
    };
}
