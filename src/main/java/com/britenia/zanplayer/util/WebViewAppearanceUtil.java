package com.britenia.zanplayer.util;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

public class WebViewAppearanceUtil {

    /** White page, no scroll bars and no over-scroll glow. */
    public static void apply(WebView webView) {
        webView.setBackgroundColor(Color.WHITE);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
