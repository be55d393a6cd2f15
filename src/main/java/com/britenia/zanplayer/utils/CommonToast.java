/*
 * Shows toasts. The overloads all end in show(context, text, duration): the two-argument form uses
 * LENGTH_SHORT and the resource form resolves the string through the context.
 */
package com.britenia.zanplayer.utils;

import android.content.Context;
import android.widget.Toast;

public class CommonToast {

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }
}
