/*
 * Sends text through an ACTION_SEND chooser so the user picks the receiving app.
 */
package com.britenia.zanplayer.util;

import android.content.Context;
import android.content.Intent;

public class NativeShareUtil {

    /** Opens the system share sheet with the text. */
    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, null);
        // Starting an activity from a non-Activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK, so the chooser then opens in a new task.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
