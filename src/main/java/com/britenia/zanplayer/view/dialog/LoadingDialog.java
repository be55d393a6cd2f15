/*
 * Wraps a non-cancelable Dialog that shows a loading message over a dimmed background. show
 * updates the text on every call, but only shows and styles the window when it is not already
 * visible. It does nothing when its Activity is finishing or destroyed. dismiss hides the dialog
 * only if it is showing.
 */
package com.britenia.zanplayer.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evlario.android.R;

public final class LoadingDialog {

   private final Context context;
   private final Dialog dialog;
   private final TextView messageView;

   public LoadingDialog(Context context) {
      this.context = context;
      dialog = new Dialog(context, R.style.LoadingDialogTheme);
      dialog.setContentView(R.layout.dialog_loading);
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);

      messageView = dialog.findViewById(R.id.loading_dialog_message);
   }

   /**
    * Non-Activity contexts always count as valid; an Activity counts only while it is neither
    * finishing nor destroyed.
    */
   private boolean isContextValid() {
      if (!(context instanceof Activity)) {
         return true;
      }
      Activity activity = (Activity) context;
      if (activity.isFinishing()) {
         return false;
      }
      return !activity.isDestroyed();
   }

   public void dismiss() {
      if (dialog.isShowing()) {
         dialog.dismiss();
      }
   }

   public void show(String message) {
      if (!isContextValid()) {
         return;
      }
      messageView.setText(message);
      if (!dialog.isShowing()) {
         dialog.show();
         // Styling follows show so it applies to the live window: a transparent background,
         // wrap-content size and a 30% dim behind it.
         Window dialogWindow = dialog.getWindow();
         if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                  WindowManager.LayoutParams.WRAP_CONTENT);

            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.dimAmount = 0.3f;
            dialogWindow.setAttributes(lp);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
         }
      }
   }
}
