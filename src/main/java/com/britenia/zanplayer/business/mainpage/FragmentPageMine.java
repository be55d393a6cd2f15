/*
 * Shows the user's account page: header counts and avatar, shortcut rows, and a list of the user's
 * boxes. Login state drives the content. refreshLoginState, the login listener and onResume choose
 * between showLoggedInState, which fetches user info and boxes, and showLoggedOutState, which
 * resets the header to zeros. The box list is fetched with AsyncHttpClient and parsed into
 * boxListModel in the client callback, then handed to boxHandler by message so the views are
 * updated on the handler's thread. EventBus registration spans onCreate to onDestroy, so
 * RefreshBoxEvent and RefreshUserInfoEvent can trigger reloads. The login listener is added in
 * onCreateView and removed in onDestroyView.
 */
package com.britenia.zanplayer.business.mainpage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.model.RefreshBoxEvent;
import com.britenia.zanplayer.api.model.RefreshUserInfoEvent;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.adapter.BoxListSinglelineListAdapter;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.ILoginListener;
import com.britenia.zanplayer.business.login.model.LoginConstants;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.request.UserInfoRequest;
import com.britenia.zanplayer.member.box.ChangeBoxActivity;
import com.britenia.zanplayer.member.profile.ProfileActivity;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.TXImageView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentPageMine extends BaseFragment implements View.OnClickListener, LifecycleOwner {

    private LinearLayout profileLayout;
    private LinearLayout loginLayout;
    private LinearLayout downloadLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout historyLayout;
    private int pageIndex = 6;
    private TextView moreText = null;

    private TextView accountNameText = null;
    private TextView favArtistNumText = null;
    private TextView fansNumText = null;
    private TextView boxCountText = null;
    private TXImageView avatarImage = null;

    private LoginHelper loginHelper;
    private ILoginListener loginListener;

    // 自定义拓展列表
    private BoxListSinglelineListAdapter boxListAdapter;
    private ListView listView;

    private UserInfoRequest userInfoRequest = null;

    // 背景（空/加载中）
    private View emptyPanel;
    private TextView emptyPanelText;
    private View loadingView;

    private LinearLayout listContainer;

    /**
     * Written by the HTTP callback in loadUserBoxes and read by boxHandler. Truncation in the
     * handler modifies its item list in place.
     */
    private BoxListModel boxListModel;

    /**
     * Message code used between loadUserBoxes's callback and boxHandler; the handler ignores any
     * other what value.
     */
    private final int loadBoxesMessage = 10001;
    /**
     * Created with no Looper argument, so it handles messages on the looper of the thread that
     * constructs the fragment. This is how the parsed result reaches the view-owning thread.
     */
    private Handler boxHandler = new Handler() {
        @Override
        // 接收消息并且去更新UI线程上的控件内容
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == loadBoxesMessage) {
                // A null model leaves the views unchanged, for example when nothing has been
                // parsed yet.
                if (boxListModel != null) {
                    // No items: the list is hidden, the adapter is cleared and the method returns
                    // before the truncation step below.
                    if (boxListModel.mItems == null || boxListModel.mItems.size() == 0) {
                        listContainer.setVisibility(View.GONE);
                        emptyPanel.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);

                        emptyPanelText.setText("您还没有创建过歌单");
                        boxListAdapter.setData(null);
                        return;
                    }

                    listContainer.setVisibility(View.VISIBLE);
                    emptyPanel.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);

                    // The adapter is created in onCreateView; without it there is nothing to fill.
                    if (boxListAdapter == null) {
                        return;
                    }
                    // Keeps only the first 10 boxes by rewriting the model's own list. With 15
                    // items, indices 0 to 9 are copied, the list is cleared and those 10 are added
                    // back, so later readers of boxListModel also see 10.
                    if (boxListModel.mItems.size() > 10) {
                        ArrayList<BoxModel> subItems = new ArrayList<>();
                        for (int i = 0; i < 10; i++) {
                            subItems.add(boxListModel.mItems.get(i));
                        }

                        boxListModel.mItems.clear();
                        boxListModel.mItems.addAll(subItems);
                    }

                    boxListAdapter.setData(boxListModel.mItems);
                }
            }
        }
    };

    /**
     * Reads the isautocache flag. It returns true both when preferences are unavailable and when
     * the key was never written.
     */
    public static boolean isAutoCacheEnabled() {
        SharedPreferences preferences = AppUtils.getAppPreferences();
        if (preferences == null)
            return true;
        return preferences.getBoolean("isautocache", true);
    }

    private void refreshLoginState() {
        // Logged in means the helper's hasBduss() returns true. A null helper, before onCreateView
        // assigns it, counts as logged out.
        if (loginHelper != null && loginHelper.hasBduss()) {
            showLoggedInState();
        } else {
            showLoggedOutState();
        }
    }

    /**
     * 调用获取用户歌单接口
     */
    private void loadUserBoxes() {
        // Looks up the helper through getInstance rather than the field, so this does not depend
        // on onCreateView having run. When logged out, no request is made.
        LoginHelper loginHelper = LoginHelper.getInstance(getContext());
        if (!loginHelper.hasBduss())
            return;

        // Builds the URL for the /box/userbox path with no extra parameters. Despite its name,
        // httpPost is a GET request.
        final String register_url = Urls.buildUrl(getContext(), "/box/userbox", null);

        AsyncHttpGet httpPost = new AsyncHttpGet(register_url);
        AsyncHttpClient.getDefaultInstance().executeString(httpPost,
                new AsyncHttpClient.StringCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        if (result == null || result.length() == 0)
                            return;
                        try {
                            boxListModel = JsonUtil.fromJson(
                                    result, BoxListModel.class);
                            boxHandler.sendEmptyMessage(loadBoxesMessage);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Saves the isopen3g flag synchronously with commit. Any exception, including a
     * NullPointerException when preferences are unavailable, is caught and printed, so the caller
     * gets no failure signal.
     */
    public static void setOpen3gEnabled(boolean bIsOpen) {
        try {
            SharedPreferences preferences = AppUtils.getAppPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isopen3g", bIsOpen);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when preferences are missing or the key is unset, which is the opposite
     * default from isAutoCacheEnabled.
     */
    public static boolean isOpen3gEnabled() {
        SharedPreferences preferences = AppUtils.getAppPreferences();
        if (preferences != null) {
            return preferences.getBoolean("isopen3g", false);
        }
        return false;
    }

    /**
     * Requires onCreateView to have run, because it uses loginHelper, userInfoRequest and the view
     * fields. The header counts arrive later through the UserInfoRequest callback and the list
     * through boxHandler. The empty-panel text is set now so it is ready if the list turns out
     * empty.
     */
    private void showLoggedInState() {
        accountNameText.setText(loginHelper.getUname());
        userInfoRequest.requestUserInfo(getActivity());

        loadUserBoxes();//加载歌单

        emptyPanelText.setText("您还没有创建过歌单");

        listContainer.setVisibility(View.VISIBLE);
        emptyPanel.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Resets the header to zero counts and requests the literal string "null" as the avatar URL,
     * with the default avatar drawable as placeholder. It then shows the empty panel with the
     * login prompt instead of the list.
     */
    private void showLoggedOutState() {
        accountNameText.setText("登录/注册");
        avatarImage.loadImageWithPlaceholder("null", R.drawable.profile_avatar);
        favArtistNumText.setText("0");
        fansNumText.setText("0");
        boxCountText.setText("0");

        emptyPanelText.setText("登录后可创建歌单");

        listContainer.setVisibility(View.GONE);
        emptyPanel.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy. Events are therefore delivered for the whole
        // fragment lifetime, not just while the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_mine, container
                , false);

        profileLayout = (LinearLayout) view.findViewById(R.id.ll_profile);
        loginLayout = (LinearLayout) view.findViewById(R.id.ll_login);
        accountNameText = (TextView) view.findViewById(R.id.textview_accountname);
        downloadLayout = (LinearLayout) view.findViewById(R.id.ll_mydownload);
        favoriteLayout = (LinearLayout) view.findViewById(R.id.ll_myfavorite);
        historyLayout = (LinearLayout) view.findViewById(R.id.ll_myhistory);

        favArtistNumText = (TextView) view.findViewById(R.id.textview_favartistnum);
        fansNumText = (TextView) view.findViewById(R.id.textview_myfansnum);
        boxCountText = (TextView) view.findViewById(R.id.textview_boxcount);
        moreText = (TextView) view.findViewById(R.id.textview_more);
        avatarImage = (TXImageView) view.findViewById(R.id.tximage_avatar);

        profileLayout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        moreText.setOnClickListener(this);


        listContainer = (LinearLayout) view.findViewById(R.id.linearlayout_listviewcontainer);

        emptyPanel = view.findViewById(R.id.listview_emptypanel);
        emptyPanelText = (TextView) view.findViewById(R.id.textview_emptypanel_text1);
        // Initial prompt for the logged-out case; refreshLoginState below may replace it.
        emptyPanelText.setText("登录后可创建歌单");
        loadingView = view.findViewById(R.id.loading_frame);


        //自定义扩展列表
        boxListAdapter = new BoxListSinglelineListAdapter(getActivity(), true);
        // onDataChanged switches between the empty panel and the list based on the adapter's item
        // count. onItemClick forwards the box through pageCallback. onMoreClick opens
        // ChangeBoxActivity with the box's id, cover and name.
        boxListAdapter.setListener(new BoxListSinglelineListAdapter.AdapterListener() {

            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onDataChanged() {
                if (boxListAdapter.getCount() == 0) {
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
            public void onItemClick(BoxModel model) {
                if (pageCallback != null) {

                    final ShowDataNode node = new ShowDataNode();

                    // ShowDataNode holds these values as strings, so the box id and song count are
                    // concatenated with an empty string; for example, boxId 42 becomes "42".
                    node.boxId = "" + model.boxId;
                    node.boxName = model.boxName;
                    node.coverUrl = model.boxCover;
                    node.songCount = "" + model.songNum;

                    // Category 4 is the same value FragmentPageRecommend passes for box nodes.
                    pageCallback.onDataItemClick(4, node);
                }
            }

            @Override
            public void onMoreClick(int position, BoxModel node) {

                Intent intent = new Intent(getActivity(), ChangeBoxActivity.class);
                intent.putExtra("boxId", node.boxId);
                intent.putExtra("boxCover", node.boxCover);
                intent.putExtra("boxName", node.boxName);

                // isPublic is sent as true for every box opened from this list.
                intent.putExtra("isPublic", true);

                startActivity(intent);
            }
        });


        listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(boxListAdapter);

        // 更新顶部用户信息
        userInfoRequest = new UserInfoRequest();
        userInfoRequest.setCallbackListener(new UserInfoRequest.RequestCallbackListener() {
            @Override
            public void onUserInfoLoaded(ShowDataNode dataNode) {
                if (dataNode != null) {
                    // 下载头像
                    if (!TextUtils.isEmpty(dataNode.avatarUrl)) {
                        //申请强制刷新头像图片
                        avatarImage.loadImageWithPlaceholder(dataNode.avatarUrl + "?t=" + System.currentTimeMillis(), R.drawable.profile_avatar);
                    }
                    favArtistNumText.setText("" + dataNode.favArtistCount);
                    fansNumText.setText("" + dataNode.fansCount);

                    boxCountText.setText("" + dataNode.boxCount);
                }
            }
        });

        // Assigned before refreshLoginState so the first check sees the real login state rather
        // than treating a null helper as logged out.
        loginHelper = LoginHelper.getInstance(getActivity());

        refreshLoginState();

        loginListener = new ILoginListener() {
            @Override
            public void onEvent(int command, int status, Object data) {
                // MSG_LOGIN shows the logged-in state only with status LOGIN_SUCCESS and a
                // logged-in helper; any other status shows the logged-out state. MSG_LOGOUT always
                // shows logged out, and other commands are ignored.
                if (command == LoginConstants.MSG_LOGIN) {
                    if (status == LoginConstants.LOGIN_SUCCESS && loginHelper.hasBduss()) {
                        showLoggedInState();
                    } else {
                        showLoggedOutState();
                    }
                } else if (command == LoginConstants.MSG_LOGOUT) {
                    showLoggedOutState();
                }
            }
        };
        // Removed again in onDestroyView. The listener writes to view fields, so its registration
        // has to follow the view's lifecycle.
        loginHelper.addLoginListener(loginListener);//注册监听


        //加载歌单
        loadUserBoxes();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Clearing the field after removal means a repeated call skips the removal.
        if (loginHelper != null && loginListener != null) {
            loginHelper.removeLoginListener(loginListener);//必须解除监听
            loginListener = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The profile and login rows share one action. A logged-out user gets
            // pageCallback.onPageShown(). A logged-in user, or one with a null helper, gets
            // ProfileActivity.
            case R.id.ll_profile:// 简介
            case R.id.ll_login:// 登录
                if (loginHelper != null && !loginHelper.hasBduss()) {
                    if (pageCallback != null) {
                        pageCallback.onPageShown();//显示登录页面
                    }

                } else {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.ll_mydownload:// 本地下载
                if (pageCallback != null) {
                    pageCallback.onRefresh();//显示下载页面
                }
                break;

            case R.id.ll_myfavorite:// 我喜欢的
                {
                    if (pageCallback != null) {
                        pageCallback.onPageSelected(1);//显示收藏页面
                    }
                }

                break;

            case R.id.ll_myhistory:
                if (pageCallback != null) {
                    pageCallback.onPlayStopped();
                }

                break;
            case R.id.textview_more:
                if (pageCallback != null) {
                    pageCallback.onPageHidden();//显示歌单管理页面
                }
                break;


            default:
                break;
        }
    }

    @Subscribe
    public void onEvent(RefreshBoxEvent event) {
        // Reloads both the boxes and the header counts. loadUserBoxes does nothing by itself when
        // the user is logged out.
        if (event.shouldRefresh()) {

            //加载歌单
            loadUserBoxes();
            if (userInfoRequest != null) {
                userInfoRequest.requestUserInfo(getActivity());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 刷新登录状态
        refreshLoginState();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Subscribe
    public void onEvent(RefreshUserInfoEvent event) {
        // userInfoRequest is null until onCreateView runs, so an event that arrives earlier is
        // dropped.
        if (event.shouldRefresh()) {
            // 更新用户信息
            if (userInfoRequest != null) {
                userInfoRequest.requestUserInfo(getActivity());
            }
        }
    }


}
