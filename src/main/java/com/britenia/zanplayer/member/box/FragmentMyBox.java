/*
 * Lists the boxes the logged-in user has created, page by page, with pull-down to reload and
 * pull-up to fetch more. loadBoxes requests a page at the current offset; its callback merges the
 * reply into boxListModel, updates offset and hasMore, and posts a success or failure code to the
 * handler. The handler switches between the loading, empty and list panels and closes the
 * pull-to-refresh header and footer. Header refresh and a RefreshBoxEvent restart from offset 0,
 * while footer refresh continues from the number of boxes already held. Taps on a box go to the
 * page callback, and the more button opens ChangeBoxActivity.
 */
package com.britenia.zanplayer.member.box;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.model.RefreshBoxEvent;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.adapter.BoxListSinglelineListAdapter;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentMyBox extends BaseFragment implements PullToRefreshBase.IRefreshingListener {

    private BoxListSinglelineListAdapter boxAdapter = null;
    private PullToRefreshSimpleListView pullToRefreshListView;
    private ListView listView;
    private LinearLayout listContainer;
    private View emptyPanel;
    private TextView emptyText;
    private View loadingFrame;
    /**
     * Read once when the view is built; later requests check the login again themselves.
     */
    private boolean loggedIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_page_my_box, container, false);
        if (v.findViewById(R.id.ll_base) != null) {
            // Top padding equal to the status bar height keeps the content below it.
            v.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }
        listContainer = (LinearLayout)v.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = v.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView)v.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("您还没有创建过歌单");
        loadingFrame = v.findViewById(R.id.loading_frame);

        v.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageCallback != null) {
                    pageCallback.goBack();
                }
            }
        });

        TextView textView = (TextView)v.findViewById(R.id.textview_title);
        textView.setText("我创建的歌单");

        boxAdapter = new BoxListSinglelineListAdapter(getActivity(), true);
        boxAdapter.setListener(new BoxListSinglelineListAdapter.AdapterListener() {
            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onDataChanged() {
                // Whenever the adapter's data changes, exactly one of the empty panel and the list
                // is shown and the loading frame is hidden.
                if (boxAdapter.getCount() == 0) {
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                } else {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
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
                    // The node carries the box's id, name, song count and cover as text; 4 is
                    // passed through to the page callback unchanged.
                    pageCallback.onDataItemClick(4, node);
                }
            }

            @Override
            public void onMoreClick(int position, BoxModel boxModel) {
                Intent intent = new Intent(getActivity(), ChangeBoxActivity.class);
                intent.putExtra("boxId", boxModel.boxId);
                intent.putExtra("boxCover", boxModel.boxCover);
                intent.putExtra("boxName", boxModel.boxName);
                // isPublic is always sent as true here, whatever the box's own setting.
                intent.putExtra("isPublic", true);
                startActivity(intent);
            }
        });


        pullToRefreshListView = (PullToRefreshSimpleListView) v.findViewById(R.id.listview);
        pullToRefreshListView.setOnRefreshingListener(this);
        pullToRefreshListView.setPullToRefreshEnabled(true);

        listView = pullToRefreshListView.getRefreshableView();
        listView.setAdapter(boxAdapter);

        // A logged-in user sees only the loading frame until the first page answers; otherwise the
        // empty panel asks for a login and no request is made.
        loggedIn = LoginHelper.getInstance(getActivity()).hasBduss();
        if (loggedIn) {
            listContainer.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
            loadBoxes();
        } else {
            loadingFrame.setVisibility(View.GONE);
            emptyText.setText("登录后可创建歌单");
            emptyPanel.setVisibility(View.VISIBLE);
        }

        return v;
    }

    private BoxListModel boxListModel = null;
    /**
     * pageSize is both the limit sent to the server and the size a page must reach for hasMore to
     * stay true.
     */
    private int pageSize = 10;
    private int offset = 0;
    private boolean hasMore = true;

    /**
     * rs is 0 after a successful load and -1 after a failure or a missing login; the null check
     * covers calls made before the view exists.
     */
    private void finishRefresh(int rs) {
        if (pullToRefreshListView == null) {
            return;
        }
        pullToRefreshListView.onHeaderRefreshComplete(true, rs);
        // Passing hasMore lets the footer show whether further pages remain.
        pullToRefreshListView.onFooterRefreshComplete(hasMore, rs);
    }

    private void loadBoxes() {
        if (!LoginHelper.getInstance(getContext()).hasBduss()) {
            // Without a login the pending refresh is still closed, so its spinner never stays up.
            finishRefresh(-1);
            return;
        }
        // Captured now because offset may change before the reply arrives, and the callback must
        // know whether this was a first-page request.
        final int requestOffset = offset;
        // The page is addressed by limit and offset, and the login values are added as token and
        // bduss query parameters.
        String url = "https://" + Urls.apiHost + "/box/userbox" + "?limit=" + pageSize + "&offset=" + offset + "&token=" + LoginHelper.getInstance(getContext()).getEncodedBduss() + "&bduss=" + LoginHelper.getInstance(getContext()).getBdussOrDefault();
        AsyncHttpGet get = new AsyncHttpGet(url);
        AsyncHttpClient.getDefaultInstance().executeString(
                get,
                new AsyncHttpClient.StringCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        // Any error, null or empty body goes to the failure path without touching
                        // the data held.
                        if (e != null || result == null || result.length() == 0) {
                            handler.sendEmptyMessage(loadFailureWhat);
                            return;
                        }
                        try {
                            BoxListModel model = JsonUtil.fromJson(result, BoxListModel.class);
                            ArrayList<BoxModel> boxModels = model == null ? null : model.mItems;
                            // A request made at offset 0 (first load or refresh) replaces the whole
                            // model, and later pages are appended. A null parse becomes an empty
                            // model, so mItems is never null after this block.
                            if (requestOffset == 0 || boxListModel == null) {
                                boxListModel = model == null ? new BoxListModel() : model;
                                if (boxListModel.mItems == null) {
                                    boxListModel.mItems = new ArrayList<>();
                                }
                            } else {
                                // An empty later page adds nothing, so repeated footer loads
                                // cannot duplicate boxes.
                                if (boxModels != null && !boxModels.isEmpty()) {
                                    boxListModel.mItems.addAll(boxModels);
                                }
                            }
                            // A full page means more may follow: with pageSize 10, a reply of 10
                            // boxes keeps hasMore true and a reply of 7 sets it false.
                            hasMore = boxModels != null && boxModels.size() >= pageSize;
                            // The next page starts after everything held, e.g. 10 boxes on the
                            // first page then 7 on the second makes offset 17.
                            offset = boxListModel.mItems.size();
                            handler.sendEmptyMessage(loadSuccessWhat);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            handler.sendEmptyMessage(loadFailureWhat);
                        }
                    }
                });
    }

    private final int loadSuccessWhat = 10001;
    private final int loadFailureWhat = 10002;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case loadSuccessWhat:
                    loadingFrame.setVisibility(View.GONE);
                    // No boxes at all shows the "none created" message and clears the adapter.
                    if (boxListModel == null || boxListModel.mItems == null || boxListModel.mItems.size() == 0) {
                        listContainer.setVisibility(View.GONE);
                        emptyPanel.setVisibility(View.VISIBLE);
                        emptyText.setText("您还没有创建过歌单");
                        boxAdapter.setData(null);
                    } else {
                        listContainer.setVisibility(View.VISIBLE);
                        emptyPanel.setVisibility(View.GONE);
                        if (boxAdapter != null) {
                            boxAdapter.setData(boxListModel.mItems);
                        }
                    }
                    finishRefresh(0);
                    break;
                case loadFailureWhat:
                    loadingFrame.setVisibility(View.GONE);
                    // On failure the list keeps showing what it already had; only an empty list
                    // switches to the error message.
                    if (boxAdapter == null || boxAdapter.getCount() == 0) {
                        listContainer.setVisibility(View.GONE);
                        emptyPanel.setVisibility(View.VISIBLE);
                        emptyText.setText("歌单加载失败，请稍后重试");
                    }
                    finishRefresh(-1);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy so refresh events are received for the
        // whole life of the fragment, not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(RefreshBoxEvent event) {
        // Resetting offset makes the reply replace the list instead of being appended to it.
        if (event.shouldRefresh()) {
            offset = 0;
            loadBoxes();
        }
    }

    @Override
    public void onHeaderRefreshing() {
        offset = 0;
        // The adapter is emptied before the reload, so the old boxes disappear while the first
        // page is fetched.
        boxAdapter.setData(null);
        loadBoxes();
    }

    @Override
    public void onFooterRefreshing() {
        // With no further pages the footer is closed at once and no request is sent.
        if (!hasMore) {
            finishRefresh(0);
            return;
        }
        if (boxListModel != null && boxListModel.mItems != null) {
            // The next page starts after the boxes already held, so the offset matches the list
            // even after a reload.
            offset = boxListModel.mItems.size();
        } else {
            offset = 0;
        }
        loadBoxes();
    }
}
