/*
 * Bottom sheet dialog over MainActivity that shows the player queue from PlayerModel, lets the
 * user switch the play order, play, delete or clear songs, and opens ChooseSongDialog to add more.
 * The constructor registers it as a PlayerModel listener, and onCreate sets the layout and window
 * before initViews looks up the views and wires them. PlayListAdapter holds the rows, and PREPARED
 * player events move its highlight to the new song. Dismissal and the back key are gated by the
 * owner activity's state and by dismissWhenBackPressed.
 */
package com.britenia.zanplayer.member.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.business.player.IPlayerModelListener;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.player.box.ChooseSongDialog;
import com.britenia.zanplayer.member.player.event.Event;

public class PlayListDialog extends Dialog implements IPlayerModelListener {
        private MainActivity activity;
        private PlayerModel playerModel=null;
        private Button orderButton;
        private Button addButton;
        private TextView titleView;
        private PlayListAdapter adapter;
        /**
         * When false, releasing the back key is consumed so the dialog stays open.
         */
        private boolean dismissWhenBackPressed = true;


        public PlayListDialog(MainActivity context) {
            super(context, R.style.Theme_Light_Dialog);
            activity = context;
            setCanceledOnTouchOutside(true);
            // The owner activity is set only here, and dismiss() depends on it.
            if (context instanceof Activity) {
                setOwnerActivity((Activity) context);
            }
            playerModel= PlayerModel.getInstance(context.getApplicationContext());
            // Listening to the player model starts when the dialog is constructed, not when it is
            // shown, and ends when its window goes (onDetachedFromWindow).
            playerModel.addListener(this);
        }

        private void initViews() {
            titleView = (TextView) findViewById(R.id.textview_title);
            orderButton = (Button) findViewById(R.id.button_order);
            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int order= playerModel.getPlayOrder();
                    // advance to the next play order; 3 or above wraps back to 1
                    if(order>=3){
                        order=1;
                    }else{
                        order=order+1;
                    }
                    // Button background and title follow the new value; for 4 only the background
                    // changes and the title keeps its text. Worked example: from 2 a tap moves to
                    // 3, from 4 it wraps to 1, so a tap never selects 4.
                    if(order==1){
                        orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeat_selector));
                        titleView.setText("列表循环");
                    }else if(order==3){
                        orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeatone_selector));
                        titleView.setText("单曲循环");
                    }else if(order==2){
                        orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_random_selector));
                        titleView.setText("随机播放");
                    }else if(order==4){
                        orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_radiolist_selector));
                    }
                    // The new order is saved after the views are updated, based on the value read
                    // at the start of this tap.
                    playerModel.setPlayOrder(order);
                }
            });
            // Shows the order already stored in the model when the dialog opens, with the same
            // mapping as the tap handler; a value outside 1 to 4 leaves the layout's own
            // background and title.
            int order= playerModel.getPlayOrder();
            if(order==1){
                orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeat_selector));
                titleView.setText("列表循环");
            }else if(order==3){
                orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeatone_selector));
                titleView.setText("单曲循环");
            }else if(order==2){
                orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_random_selector));
                titleView.setText("随机播放");
            }else if(order==4){
                orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_radiolist_selector));
            }

            Button closeButton = (Button) findViewById(R.id.btn_close);
            closeButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Rows bind with the activity as their context.
            adapter = new PlayListAdapter(activity);
            adapter.setAdapterListener(new PlayListAdapter.AdapterListener() {
                @Override
                public void onItemClick(PlayerTask node) {
                    // Tapping a row asks the model to play that song by id; the highlight moves
                    // later, on the PREPARED event.
                    if (node != null) {
                        if (playerModel != null) {
                            playerModel.playById(node.mSongId);
                        }
                    }
                }
            });

            ListView listView = (ListView) findViewById(R.id.listview);
            listView.setAdapter(adapter);
            // Loads the queue once at setup; later list changes are picked up where clear and
            // delete call setTasks again.
            adapter.setTasks(playerModel.getQueue());
            // The empty view takes the list's place whenever the adapter count is 0, e.g. after
            // clear.
            listView.setEmptyView((TextView) findViewById(R.id.textview_empty));
            Button clearButton = (Button) findViewById(R.id.btn_clear);
            clearButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(playerModel != null){
                        // Clears in the model first, then reloads so the adapter shows the model's
                        // queue.
                        playerModel.clearQueue();
                        adapter.setTasks(playerModel.getQueue());
                    }
                }
            });
            addButton =(Button) findViewById(R.id.btn_add);
            addButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser gets the activity both as context and as its second argument,
                    // and this dialog closes right after the chooser opens.
                    Dialog dialog = new ChooseSongDialog(activity,activity);
                    dialog.show();
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    dismiss();
                }
            });
        }






        @Override
        public void onPlayerEvent(final PlayerTask task, Event event, long extra1, long extra2) {
            // The adapter is created in initViews, so events that reach the constructor's
            // registration before onCreate are dropped here.
            if (task == null || adapter == null) return;
            int id = event.getId();
            // Only PREPARED moves the highlight; all other events are ignored.
            if (id == Event.PlayerEvent.PREPARED) {
                adapter.setPlayingSongId(task.mSongId);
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
            // Stops listening before the window is torn down.
            playerModel.removeListener(this);
            super.onDetachedFromWindow();
        }

        @Override
        public void dismiss() {
            Activity activity = getOwnerActivity();
            // Skips the dismiss when no owner activity was set, when it is finishing, or when the
            // dialog is not showing, so the close and add buttons do nothing in those cases.
            if (activity != null && !activity.isFinishing() && this.isShowing()) {
                super.dismiss();
            }
        }

        public void setDismissWhenBackPressed(boolean isDismissWhenBackPressed) {
            this.dismissWhenBackPressed = isDismissWhenBackPressed;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The content view must be set before initViews, whose findViewById calls read it.
            setContentView(R.layout.dialog_playlistdialog);

            Window window = getWindow();
            // Pins the window to the bottom edge at full width and content height with no decor
            // padding, so it sits as a sheet.
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.dialogStyle);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            this.initViews();
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (!dismissWhenBackPressed && keyCode == KeyEvent.KEYCODE_BACK) {
                // Dialog handles the back key on key up, so consuming it here keeps the dialog
                // open.
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }

    }
