/*
 * Lets a logged-in user add a set of song ids to an existing box, or to a new box named in an
 * inline form. onCreateView reads songIds from the arguments, wires up the views and starts
 * loadUserBoxes. That request's callback stores the result in boxList and posts boxesLoadedWhat,
 * and the handler then pushes the list into the adapter on the handler's thread. A row tap calls
 * addSongsToBox and the create button calls createBox. Both send a GET to the same endpoint, and
 * both route the reply through handleBoxResponse to the handler, which picks a toast from the
 * server code. A success also posts RefreshBoxEvent and goes back.
 */
package com.britenia.zanplayer.member.player.box;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evlario.android.R;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.model.RefreshBoxEvent;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.config.Constans;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.util.JsonUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.dialog.LoadingDialog;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class ChooseBoxFragment extends BaseFragment {

    /**
     * Set in onCreateView before initViews runs; initViews uses it for every view lookup.
     */
    private View rootView;
    private Context context;

    private PlayerModel playerModel = null;

    private ChooseBoxAdapter adapter;
    private TextView emptyView;
    /**
     * Written by the loadUserBoxes callback and read by row clicks and by the handler when
     * boxesLoadedWhat arrives.
     */
    private BoxListModel boxList = null;

    protected IFragmentPageCallback hostCallback = null;

    /**
     * Read once in initViews and used only by the add button; the request methods check hasBduss
     * again each time they are called.
     */
    private boolean loggedIn;

    private Button addButton;
    private LinearLayout createLayout;
    private Button createButton;
    private EditText titleInput;

    /**
     * Sent as the songIds request parameter; when it is null or empty, the parameter is left out.
     */
    private String songIds = null;

    private LoadingDialog loadingDialog;

    private boolean ready;

    /**
     * Needs rootView and context to be set first; onCreateView assigns both before calling this.
     */
    private void initViews() {
        loggedIn = LoginHelper.getInstance(context).hasBduss();
        addButton = (Button) rootView.findViewById(R.id.btn_add);
        // This listener refers to createLayout and titleInput, which are assigned further down.
        // That works because a click can only arrive after initViews has finished.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When logged out with a host callback, this calls onPageShown, shows a toast and
                // stops. When logged out without a host callback, the form still toggles, but
                // createBox then returns without sending anything.
                if (!loggedIn) {
                    if (hostCallback != null) {
                        hostCallback.onPageShown();
                        Toast.makeText(context, "请先登录再保存歌单", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Flips the form between shown and hidden, and the button label follows the new
                // state: hidden gets one label, shown gets the other.
                createLayout.setVisibility(createLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                titleInput.requestFocus();
                if (createLayout.getVisibility() == View.GONE) {
                    addButton.setText("新建歌单");
                } else {
                    addButton.setText("取消新建");
                }
            }
        });

        createLayout = (LinearLayout) rootView.findViewById(R.id.rl_createbox);
        createButton = (Button) rootView.findViewById(R.id.btn_create);
        titleInput = (EditText) rootView.findViewById(R.id.et_title);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = titleInput.getText().toString();
                // An empty title sends no request; focus goes back to the input instead.
                if (TextUtils.isEmpty(input)) {
                    titleInput.requestFocus();
                    return;
                }
                createBox(input);
            }
        });

        ImageButton btn_back = (ImageButton) rootView.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        adapter = new ChooseBoxAdapter(context);
        ListView listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 歌单上传
                if (boxList != null && boxList.mItems != null && position < boxList.mItems.size()) {
                    ChooseBoxFragment.this.addSongsToBox("" + boxList.mItems.get(position).boxId);

                }
            }
        });
        listView.setAdapter(adapter);
        // The first time the view is built, boxList is still null, so the list starts empty until
        // boxesLoadedWhat arrives. When the view is rebuilt, it shows the boxes loaded last time.
        adapter.setBoxes(boxList == null ? null : boxList.mItems);
        // The ListView shows this text view whenever the adapter count is 0.
        listView.setEmptyView(emptyView = (TextView) rootView.findViewById(R.id.textview_empty));

    }

    /**
     * Returns without showing the dialog or any message when logged out. The loading dialog opens
     * before the request and is closed only by the handler, so every outcome of the request has to
     * end up there.
     */
    private void addSongsToBox(final String boxId) {
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String,Object>();
        // 如果是自己的歌单，需要登录，才能上传到自己的歌单
        if (!TextUtils.isEmpty(boxId)) {
            params.put("boxId", boxId);
        }

        if (!TextUtils.isEmpty(songIds)) {
            params.put("songIds", songIds);
        }

        showLoading("", "正在添加歌曲到歌单，请稍等");
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpGet(Urls.buildUrl(context, "/box/boxm", params));
        AsyncHttpClient.getDefaultInstance().executeString(asyncHttpRequest, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse response, String source) {
                // The callback only forwards to handleBoxResponse, which reaches views only by
                // posting to handler.
                handleBoxResponse(error, response, source);
            }
        });
    }

    /**
     * A transport error, a non-2xx status, an empty body, a body that does not parse or a reply
     * with no error code all count as failure. Otherwise the code is sent as msg.obj with what 0,
     * and handleMessage picks the toast from it.
     */
    private void handleBoxResponse(Exception error, AsyncHttpResponse response, String source) {
        if (error != null || response == null || response.code() < 200
                || response.code() >= 300 || TextUtils.isEmpty(source)) {
            handler.sendEmptyMessage(loadFailedWhat);
            return;
        }

        BaseModel baseModel = null;
        try {
            baseModel = JsonUtil.fromJson(source, BaseModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (baseModel == null || TextUtils.isEmpty(baseModel.mErrorCode)) {
            handler.sendEmptyMessage(loadFailedWhat);
        } else {
            // A what of 0 matches no case in the handler's switch, so only the msg.obj branch
            // handles this message.
            handler.obtainMessage(0, baseModel.mErrorCode).sendToTarget();
        }
    }

    /**
     * Both codes must differ from each other and from 0, which handleBoxResponse uses for server
     * replies.
     */
    private final int boxesLoadedWhat = 10002;
    private final int loadFailedWhat = 10003;
    /**
     * Bound to the looper of the thread that constructs the fragment. Each message goes through
     * both the msg.obj branch and the switch. Messages sent with sendEmptyMessage have a null obj,
     * so only the switch acts on them.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Drops the message when isAdded() is false or getView() is null, before any view or context is
            // used.
            if (!ChooseBoxFragment.this.isAdded() || getView() == null) {
                return;
            }

            if (null != msg.obj) {
                String obj = (String) msg.obj;
                // Success closes the dialog and shows a toast. It then posts RefreshBoxEvent for
                // other subscribers, hides the keyboard using the title input's window token, and
                // leaves this screen.
                if (Constans.serviceCodeSuccess.equals(obj)) {
                    hideLoading();
                    Toast.makeText(context, R.string.add_success, Toast.LENGTH_LONG).show();
                    EventBus.getDefault().post(new RefreshBoxEvent(true));

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);

                    getActivity().onBackPressed();
                } else if (Constans.serviceCodeAlreadyInBox.equals(obj)) {
                    hideLoading();
                    Toast.makeText(context, R.string.add_failed_exist, Toast.LENGTH_LONG).show();
                } else if (Constans.serviceCodeBoxFull.equals(obj)) {
                    hideLoading();
                    Toast.makeText(context, R.string.add_failed_full, Toast.LENGTH_LONG).show();
                } else {
                    hideLoading();
                    Toast.makeText(context, R.string.add_failed, Toast.LENGTH_LONG).show();
                }
            }

            switch (msg.what) {
                case boxesLoadedWhat:
                    if (adapter != null) {
                        // Goes through setBoxes, so the adapter keeps its own copy of the current
                        // boxList.mItems.
                        adapter.setBoxes(boxList == null ? null : boxList.mItems);
                    }
                    break;
                // The result of the add is unknown here, so this posts a refresh and reloads the
                // boxes. The user can then check whether the songs were saved.
                case loadFailedWhat:
                    hideLoading();
                    Toast.makeText(context, "未收到有效结果，请查看歌单列表确认是否已保存", Toast.LENGTH_LONG).show();

                    // 刷新歌单
                    EventBus.getDefault().post(new RefreshBoxEvent(true));
                    loadUserBoxes();
                    break;
            }
        }
    };

    /**
     * 加载用户的歌单
     */
    private void loadUserBoxes() {
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }

        AsyncHttpRequest asyncHttpRequest = new AsyncHttpGet(Urls.buildUrl(context, "/box/userbox", null));
        AsyncHttpClient.getDefaultInstance().executeString(asyncHttpRequest, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse response, String source) {
                if (source == null || source.length() == 0)
                    return;
                try {
                    boxList = JsonUtil.fromJson(source, BoxListModel.class);
                    handler.sendEmptyMessage(boxesLoadedWhat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like addSongsToBox but sends name in place of boxId, to the same endpoint, with its
     * own loading text.
     */
    private void createBox(String name) {
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String,Object>();
        // 如果是自己的歌单，需要登录，才能上传到自己的歌单
        if (!TextUtils.isEmpty(name)) {
            params.put("name", name);
        }

        if (!TextUtils.isEmpty(songIds)) {
            params.put("songIds", songIds);
        }
        showLoading("", "正在创建歌单并添加歌曲到歌单，请稍等");
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpGet(Urls.buildUrl(context, "/box/boxm", params));
        AsyncHttpClient.getDefaultInstance().executeString(asyncHttpRequest, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse response, String source) {
                handleBoxResponse(error, response, source);
            }
        });
    }

    /**
     * Creates the dialog on first use and reuses it until onDestroyView drops it; the next view
     * then gets a dialog tied to the current activity.
     */
    private void showLoading(String title, String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }

        loadingDialog.show(message);
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Built without songIds, so requests carry no songIds parameter, unless the fragment manager
     * restores the arguments of an earlier instance.
     */
    public ChooseBoxFragment() {
        ready = true;
    }

    /**
     * Also stores songIds in the arguments, which onCreateView reads back into the field, so both
     * creation paths end up with the same value.
     */
    public ChooseBoxFragment(String songIds) {
        ready = true;
        this.songIds = songIds;
        // Kept in the arguments, which the fragment manager restores after recreation.
        Bundle args = new Bundle();
        args.putString("songIds", songIds);
        setArguments(args);
    }

    /**
     * Hides the sliding panel when the host implements IFragmentPageCallback; onDestroy sets it
     * back to collapsed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IFragmentPageCallback){
            hostCallback = (IFragmentPageCallback)context;
            if (hostCallback != null) {
                hostCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_choosebox_dialog, container, false);
        // Pads the top of the base layout by the status bar height, but only when the layout has
        // that view.
        if (rootView.findViewById(R.id.ll_base) != null) {
            rootView.findViewById(R.id.ll_base).setPadding(0,
                    AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        // The context must be set before initViews and loadUserBoxes, which both use it.
        context = getContext();
        if (getArguments() != null) {
            songIds = getArguments().getString("songIds");
        }
        initViews();
        loadUserBoxes();

        TextView titleView = (TextView) rootView.findViewById(R.id.textview_title);
        titleView.setText("2. 选择已有歌单");

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Restores the panel to collapsed, matching the hidden state set in onAttach. This happens
        // only when the host implements the callback.
        super.onDestroy();
        if (hostCallback != null) {
            hostCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog and removes queued handler messages so none are handled for a dead
        // view. Network callbacks can still post later; handleMessage drops those through its
        // isAdded and getView checks.
        hideLoading();
        loadingDialog = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
