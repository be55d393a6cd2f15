package com.britenia.zanplayer.business.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlario.android.R;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.util.WebViewAppearanceUtil;

/**
 * A plain in-app web page (agreements, privacy, forgotten password, about pages, banner links):
 * the URL extra in a WebView under a title bar whose back button closes it.
 */
public class H5WebActivity extends BaseActivity {

    public static final String EXTRA_URL = "H5WebActivity.url";
    public static final String EXTRA_TITLE = "H5WebActivity.title";
    public static final String EXTRA_SHARE_IMAGE_URL = "H5WebActivity.shareImageUrl";

    public static void start(Context ctx, String url, String title, String shareImageUrl) {
        Intent i = new Intent(ctx, H5WebActivity.class);
        i.putExtra(EXTRA_URL, url);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_SHARE_IMAGE_URL, shareImageUrl);
        if (!(ctx instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_h5_web);
        setTitleText(getIntent().getStringExtra(EXTRA_TITLE));
        WebView webView = (WebView) findViewById(R.id.webview);
        WebViewAppearanceUtil.apply(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this page instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
