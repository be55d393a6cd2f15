/*
 * Holds the hosts, API paths and full URLs the app calls, plus buildUrl, which turns a path or URL
 * into a request URL carrying the login parameters. Hosts and full URLs are mutable statics that
 * ZanplayerApplication.applyHost reassigns when server parameters arrive, while the paths stay
 * constant.
 */
package com.britenia.zanplayer.api;

import android.content.Context;
import android.net.Uri;

import com.britenia.zanplayer.business.login.model.LoginHelper;

import java.util.Map;

public class Urls {

    /**
     * Default hosts; the full URLs below are concatenated from these once, at class
     * initialization.
     */
    public static String payHost = "checkout.example";
    public static String mainHost = "portal.example";
    public static String zanmsHost = "hymns.example";
    public static String apiHost = "backend.example";
    public static String userHost = "accounts.example";
    public static String staticHost = "assets.example";
    public static String ak4Host = "songs.example";

    public static final String userBoxPath = "/box/userbox";
    public static final String favBoxPath = "/fav/box";
    public static final String delBoxPath = "/box/delbox";
    public static final String albumBoxPath = "/box/asalbum";
    public static final String userBoxInfoPath = "/box/userboxinfo";
    public static final String boxMPath = "/box/boxm";

    public static final String feedbackPath = "/profile/feedback";
    public static final String passwordPath = "/user/password";
    public static final String passwordPhonePath = "/user/passwordphone";
    public static final String emailPath = "/user/email";
    public static final String usernamePath = "/user/username";
    public static final String phonePath = "/user/phone";

    public static final String sendCodePath = "/user/sendcode";

    /**
     * Changing a host afterwards does not update these strings, which is why applyHost rebuilds
     * each dependent URL itself.
     */
    public static String baseUrl = "https://" + apiHost;
    public static String shareLogoUrl = "https://" + Urls.staticHost + "/logos/round-logo.png";
    public static String boxUrl = "https://" + userHost + "/api/box";
    public static String avatarUrl = "https://" + userHost + "/api/avatar";
    public static String aboutUrl = "https://" + Urls.apiHost + "/about/android";
    public static String aboutAppUrl = "https://" + mainHost + "/site/abouta.html";
    public static String contactUrl = "https://" + mainHost + "/site/contact.html";
    public static String privacyUrl = "https://" + mainHost + "/site/privacy.html";
    public static String serviceUrl = "https://" + mainHost + "/site/service.html";
    public static String copyrightUrl = "https://" + mainHost + "/site/copyright.html";
    public static String releaseUrl = "https://" + mainHost + "/site/release.html";
    public static String prayUrl = "https://" + mainHost + "/site/pray.html";
    public static String registerUrl = "https://" + mainHost + "/user/register";
    public static String forgotUrl = "https://" + mainHost + "/user/forgot";
    public static String helpUrl = "https://" + mainHost + "/help/306_1.html";

    /*构建BD认证Url*/
    public static String buildUrl(final Context context, final String url,
                            final Map<String, Object> params) {
        String fullUrl;
        if (url.startsWith("http")) {
            fullUrl = url;
        } else {
            fullUrl = baseUrl + url;
        }
        final Uri.Builder builder = Uri.parse(fullUrl).buildUpon();
        if (params != null) {
            // Values go through String.valueOf, so a null value is sent as the text null;
            // Uri.Builder percent-encodes keys and values.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        // The two login parameters are appended after the caller's on every call, even when params
        // is null.
        final LoginHelper helper = LoginHelper.getInstance(context);
        builder.appendQueryParameter("token", helper.getEncodedBduss());
        builder.appendQueryParameter("bduss", helper.getBdussOrDefault());
        return builder.build().toString();
    }

}
