/*
 * Shows the page at the URL passed in its intent, in a WebView with JavaScript on, under a fixed
 * title.
 */
package com.britenia.zanplayer.business.sustain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.britenia.zanplayer.main.BaseActivity;
import com.evlario.android.R;

/**
 * The donation page: shows the sustain H5 page that ZanplayerApplication.startSustainActivity
 * builds.
 */
public class ThanksActivity extends BaseActivity {

    /**
     * The key is private, so newIntent is the only way to supply the URL.
     */
    private static final String EXTRA_URL = "ThanksActivity.url";

    public static Intent newIntent(Context context, String url) {
        return new Intent(context, ThanksActivity.class).putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setTitleText, since BaseActivity finds the title view inside
        // setContentView and ignores titles set before it.
        setContentView(R.layout.activity_thanks);
        setTitleText(getString(R.string.sustain_title));
        WebView webView = (WebView) findViewById(R.id.webview_thanks);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
