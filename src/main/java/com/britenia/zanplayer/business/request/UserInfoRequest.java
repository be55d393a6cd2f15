/*
 * Fetches the logged-in user's profile from the API host and hands it to a listener as a
 * ShowDataNode. requestUserInfo returns without a request or callback when LoginHelper reports no
 * bduss. Otherwise it issues an asynchronous GET. The completion callback either parses the body
 * with parseUserInfo or, for an absent or empty body, posts deliverRunnable. Every delivery goes
 * through mainHandler, so the listener runs on the main looper.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.utils.Utils;

import org.json.JSONObject;

public class UserInfoRequest {
    public interface RequestCallbackListener {
        void onUserInfoLoaded(ShowDataNode userInfo);
    }

    public RequestCallbackListener listener;

    /**
     * Bound to the main looper so the listener is called on the UI thread, whichever thread the
     * HTTP reply arrives on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared fallback for failed or empty replies; it reads the userInfo field when it runs and
     * calls the listener only when both are non-null.
     */
    private Runnable deliverRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null && userInfo != null) {
                listener.onUserInfoLoaded(userInfo);
            }
        }
    };

    private ShowDataNode userInfo;

    private void parseUserInfo(byte[] response) {
        try {
            String json_str = new String(response, "UTF-8");
            JSONObject json_obj = new JSONObject(json_str);
            // Held in a final local so the anonymous runnable below can capture it.
            final ShowDataNode userInfo = new ShowDataNode();
            userInfo.avatarUrl = Utils.normalizeString(json_obj.getString("mAvatarBig"));
            // getInt, getString and getBoolean throw JSONException when a key is missing or has
            // the wrong type, jumping to the catch before anything is posted.
            userInfo.favArtistCount = json_obj.getInt("mArtistNum");
            userInfo.email = json_obj.getString("mEmail");
            userInfo.userName = json_obj.getString("mUserName");
            userInfo.phone = json_obj.getString("mPhone");
            userInfo.fansCount = json_obj.getInt("mFansNum");
            userInfo.boxCount = json_obj.getInt("mBoxNum");
            userInfo.wechatBound = json_obj.getBoolean("mBindWechat");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUserInfoLoaded(userInfo);
                    }
                }
            });
        }
        catch (Exception e) {
            // A partially filled node is discarded here, so nothing is delivered.
            e.printStackTrace();
            mainHandler.post(deliverRunnable);
        }
    }

    public void requestUserInfo(Context context) {
        // Cleared before the login check, so deliverRunnable finds no result left from an earlier
        // call.
        userInfo = null;
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        if (!loginHelper.hasBduss()) {
            return;
        }

        String url = "https://" + Urls.apiHost + "/profile/baseInfo?token=" + loginHelper.getEncodedBduss() + "&bduss=" + loginHelper.getBdussOrDefault() + "&uid=" + loginHelper.getUid();
        AsyncHttpGet get = new AsyncHttpGet(url);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(get, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList list) {
                // A null list means the download produced no body; the exception e is not
                // inspected.
                if (list == null) {
                    mainHandler.post(deliverRunnable);
                    return;
                }
                byte[] ret = list.getAllByteArray();

                if (ret != null && ret.length != 0) {
                    // parseUserInfo catches its own exceptions, so this outer catch only sees
                    // anything that escapes them.
                    try {
                        parseUserInfo(ret);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }

                mainHandler.post(deliverRunnable);
            }
        });
    }

    public void setCallbackListener(RequestCallbackListener callback) {
        this.listener = callback;
    }
}
