/*
 * Lets page scripts in a WebView call two methods that forward to the application singleton's
 * onFavVideo and isLogin.
 */
package com.britenia.zanplayer;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.britenia.zanplayer.base.ZanplayerApplication;

public class ZanJavascriptInterface {

    /**
     * Read once at construction; null if this object is created before
     * ZanplayerApplication.onCreate runs.
     */
    final ZanplayerApplication app = ZanplayerApplication.getInstance();
    final Activity activity;

    public ZanJavascriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void favVideo(int videoId) {
        app.onFavVideo(videoId);
    }

    @JavascriptInterface
    public boolean isLogin() {
        return app.isLogin();
    }

}
