package com.britenia.zanplayer.util;

import android.webkit.CookieManager;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.login.model.LoginHelper;

public class CookieUtil {

    /** Puts the signed-in user's BDUSS cookie (empty when signed out) into the WebView cookie store for url. */
    public static void syncCookies(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        LoginHelper login = LoginHelper.getInstance(ZanplayerApplication.getApplicationInstance());
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setCookie(url, "BDUSS=" + (login.hasBduss() ? login.getBdussOrDefault() : ""));
        cm.flush();
    }
}
