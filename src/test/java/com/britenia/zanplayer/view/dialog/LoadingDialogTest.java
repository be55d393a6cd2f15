/*
 * Checks that LoadingDialog, built on a started Activity with the app theme, shows a dialog whose
 * message view holds the text passed to show(), and that dismiss() hides that same dialog.
 */
package com.britenia.zanplayer.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.evlario.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialog inflates its real layout from the app's resource package and shows the message in it. */
@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsMessageInItsLayoutAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LoadingDialog loading = new LoadingDialog(activity);

        loading.show("正在登录，请稍等");
        // ShadowDialog.getLatestDialog returns the most recently shown Dialog, so the test reaches
        // the dialog that show() built even though LoadingDialog does not hand it out.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        TextView message = shown.findViewById(R.id.loading_dialog_message);
        assertEquals("正在登录，请稍等", message.getText().toString());

        loading.dismiss();
        assertFalse(shown.isShowing());
    }
}
