/*
 * Shows the player queue in a bottom sheet, where the user checks songs and passes their ids to
 * the page callback. The constructor registers with the shared PlayerModel. onCreate sizes the
 * window and then runs initViews, which builds the list from playerModel.getQueue() with every
 * song checked. PREPARED player events send the new song id to the adapter. The add button either
 * gives the comma-joined ids to pageCallback.onError or, when hasBduss is false, shows a login
 * toast, collapses the panel and closes.
 */
package com.britenia.zanplayer.member.player.box;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlario.android.R;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.player.IPlayerModelListener;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.member.player.event.Event;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;

/**
 * Bottom dialog listing the player queue so songs can be chosen; it registers with PlayerModel to
 * follow the playing song while its window is there.
 */
public class ChooseSongDialog extends Dialog implements IPlayerModelListener {
    /**
     * May be null. The add button's login redirect and its hand-off of ids both run only when it
     * is set.
     */
    protected IFragmentPageCallback pageCallback;
    private Button selectAllButton;
    private Button addButton;
    private PlayerModel playerModel = null;
    private ChooseSongAdapter songAdapter;
    /**
     * Starts true to match the adapter, since setData checks every song and initViews then calls
     * selectAll.
     */
    private boolean allSelected = true;
    private BoxListModel boxListModel = null;
    /**
     * When false, onKeyUp consumes the back key, so the dialog stays open.
     */
    private boolean dismissWhenBackPressed = true;
    private Context context;

    public ChooseSongDialog(Context context, IFragmentPageCallback delegate) {
        super(context, R.style.Theme_Light_Dialog);
        this.context = context;
        pageCallback = delegate;
        setCanceledOnTouchOutside(true);
        // Only an Activity context gets an owner, and the dismiss override below closes nothing
        // without one.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }

        playerModel = PlayerModel.getInstance(context.getApplicationContext());
        // Registration starts before the dialog is shown; onDetachedFromWindow removes it.
        playerModel.addListener(this);
    }

    private void initViews() {
        selectAllButton = (Button)findViewById(R.id.btn_select);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips first, then the button offers the opposite action: after
                // select-all it reads unselect all.
                allSelected = !allSelected;
                if (songAdapter != null) {
                    if (allSelected) {
                        selectAllButton.setText(R.string.unselect_all);
                        songAdapter.selectAll();
                    } else {
                        selectAllButton.setText(R.string.select_all);
                        songAdapter.deselectAll();
                    }
                }
            }
        });
        addButton = (Button)findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no login (hasBduss false) and a callback present, shows the toast,
                // collapses the sliding panel, tells the page it is shown and closes without
                // collecting any ids.
                if (!LoginHelper.getInstance(context).hasBduss() && null!= pageCallback) {
                    CommonToast.show(context, "请先登录再创建歌单");
                    pageCallback.onPanelStateChanged(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    pageCallback.onPageShown();
                    dismiss();
                    return;
                }
                //获取选择列表
                String songidList = null;
                if (songAdapter == null) {
                    songidList = null;
                } else {
                    songidList = songAdapter.getSelectedSongIds();
                }
                // TextUtils.isEmpty covers both a null result and the empty string returned when
                // nothing is checked. Either case shows the select_song toast and keeps the dialog
                // open.
                if (TextUtils.isEmpty(songidList)) {
                    Toast.makeText(context, R.string.select_song, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The ids go out through onError. With no callback the dialog stays open.
                if (pageCallback != null) {
                    pageCallback.onError(songidList);
                    dismiss();
                }
            }
        });
        Button mButton_close = (Button)findViewById(R.id.btn_close);
        mButton_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The adapter is created here, so it is null until onCreate runs; the null checks in the
        // click handlers and in onPlayerEvent cover calls made before that.
        songAdapter = new ChooseSongAdapter(context);
        ListView lv = (ListView)findViewById(R.id.listview);
        // Row taps are handled by the click listener that ChooseSongAdapter.getView sets on each
        // row view.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        lv.setAdapter(songAdapter);
        // setData also picks up the playing song id. The empty view appears whenever the queue
        // gives no rows.
        songAdapter.setData(playerModel.getQueue());
        TextView emptyView = (TextView) findViewById(R.id.textview_empty);
        lv.setEmptyView(emptyView);
        songAdapter.selectAll();
    }

    @Override
    public void onPlayerEvent(final PlayerTask task, Event event, long extra1, long extra2) {
        // Events without a task are dropped before the event id is read.
        if (task == null) {
            return;
        }
        int eventId = event.getId();
        // Only event 6 (Event.PlayerEvent.PREPARED) updates the playing id; all other events are
        // ignored.
        if (eventId == Event.PlayerEvent.PREPARED && songAdapter != null) {
            songAdapter.setPlayingId(task.mSongId);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shown again after a dismiss: listens again.
        playerModel.addListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        // Removed before the window goes away, so the model stops calling into a dialog that is no
        // longer shown.
        playerModel.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void dismiss() {
        // Closes only when an owner Activity exists, is not finishing and the dialog is showing.
        // With no owner Activity the call does nothing.
        if ((getOwnerActivity() != null) && !(getOwnerActivity().isFinishing())) {
            if (isShowing())
                super.dismiss();
        }
    }

    public void setDismissWhenBackPressed(boolean dismissWhenBackPressed) {
        this.dismissWhenBackPressed = dismissWhenBackPressed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choosesong_dialog);

        // Window settings come after setContentView: bottom gravity, full width, height that fits
        // the content, and no decor padding, so the sheet reaches the screen edges.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogStyle);
        window.getDecorView().setPadding(0, 0, 0, 0);
        final WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        initViews();
    }

    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        // Consumes the back key release while back dismissal is off. Every other key, and back
        // when dismissal is on, goes to the Dialog default.
        if (!dismissWhenBackPressed && (keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
