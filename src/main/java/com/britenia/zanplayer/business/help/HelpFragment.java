/*
 * Shows the help page inside MainActivity. It inflates fragment_help and sets the title, and the
 * back button goes to the page callback. The feedback button starts FeedbackActivity, and the
 * embedded WebView loads Urls.helpUrl.
 */
package com.britenia.zanplayer.business.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.main.FeedbackActivity;

/**
 * Help and feedback page of the drawer: the help page of the site, and a button to the feedback form.
 */
public class HelpFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        ((TextView) view.findViewById(R.id.textview_title)).setText("帮助与反馈");
        // Without a page callback, the back button does nothing.
        view.findViewById(R.id.btn_back).setOnClickListener(v -> {
            if (pageCallback != null) {
                pageCallback.goBack();
            }
        });
        view.findViewById(R.id.btn_feedback).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), FeedbackActivity.class)));
        WebView webView = view.findViewById(R.id.help_webview);
        // A plain WebViewClient makes tapped links load inside this WebView rather than being
        // handed to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Urls.helpUrl);
        return view;
    }
}
