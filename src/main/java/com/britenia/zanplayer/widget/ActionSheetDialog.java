/*
 * Builds a bottom sheet dialog from a list of strings. create inflates the dialog layout, adds one
 * row per string to the item container and wires the cancel row. showSheet then shows the dialog
 * at the bottom at full width. The private constructor means instances come only from create, and
 * showSheet rather than show gives the bottom placement.
 */
package com.britenia.zanplayer.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlario.android.R;

import java.util.List;

/**
 * Sheet of choices at the bottom of the screen with a cancel row; a tap reports the choice's
 * position and closes the sheet.
 */
public class ActionSheetDialog extends Dialog {

    public interface OnSheetItemClickListener {
        void onItemClick(int position);
    }

    private ActionSheetDialog(Context context) {
        super(context);
    }

    public static ActionSheetDialog create(Context context, List<String> items, final OnSheetItemClickListener listener) {
        final ActionSheetDialog dialog = new ActionSheetDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView must run before findViewById, which searches the dialog's content views.
        dialog.setContentView(R.layout.dialog_action_sheet);
        LinearLayout itemLayout = (LinearLayout) dialog.findViewById(R.id.action_sheet_items);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.size(); i++) {
            // Passing itemLayout as the root with attachToRoot false applies the row layout's
            // LayoutParams without adding the row; addView below attaches it.
            TextView itemView = (TextView) inflater.inflate(R.layout.item_action_sheet, itemLayout, false);
            itemView.setText(items.get(i));
            // The loop index is copied into a final local for the anonymous listener, so position
            // equals the string's index in items.
            final int position = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the listener runs, and a null listener only
                    // closes it.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
            itemLayout.addView(itemView);
        }
        dialog.findViewById(R.id.action_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public void showSheet() {
        show();
        // The window is adjusted after show(). setLayout gives full width with wrapped height, and
        // the transparent background lets the layout draw its own background.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
