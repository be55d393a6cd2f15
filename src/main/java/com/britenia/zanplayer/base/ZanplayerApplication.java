/*
 * Application subclass that keeps app-wide statics and, at startup, fetches online parameters
 * whose host values rewrite the hosts and URLs in Urls. onCreate records the instance, initializes
 * cache and device helpers, starts the asynchronous parameter request and creates the local
 * broadcast manager. A fetched host is saved through SPUtil, posted on the default EventBus, then
 * applied by applyHost on the main thread. Public hooks called by ZanJavascriptInterface have
 * default bodies here.
 */
package com.britenia.zanplayer.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.ZanPlayerApi;
import com.britenia.zanplayer.api.model.pay.PayResponse;
import com.britenia.zanplayer.business.login.model.LoginConstants;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.IFragmentPageCallback;
import com.britenia.zanplayer.business.sustain.ThanksActivity;
import com.britenia.zanplayer.http.ZanRetrofit;
import com.britenia.zanplayer.model.Sustain;
import com.britenia.zanplayer.model.onlineparam.Host;
import com.britenia.zanplayer.model.onlineparam.OnlineParameter;
import com.britenia.zanplayer.util.CacheUtil;
import com.britenia.zanplayer.util.DeviceUtils;
import com.britenia.zanplayer.util.SPUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;

public class ZanplayerApplication extends Application {

    public static final String wxAppId = "YOUR_WX_APP_ID";
    public static final int defaultFlag = 0;
    public static final String firstLaunchKey = "is_first_launch";
    public static final String installUpdateTimeKey = "install_update_time";

    /**
     * Only setAppContext assigns this; onCreate does not, so getAppContext returns null until some
     * caller sets it.
     */
    private static Context appContext;
    /**
     * Assigned at the start of onCreate; getInstance and getApplicationInstance both return it,
     * and null before then.
     */
    private static ZanplayerApplication instance;
    private static String userToken;
    /**
     * Assigned last in onCreate, so it is null during the earlier startup steps.
     */
    public static LocalBroadcastManager localBroadcastManager;
    private IFragmentPageCallback pageCallback;

    public ZanplayerApplication() {
        pageCallback = null;
    }

    public static ZanplayerApplication getInstance() {
        return instance;
    }

    public static String getUserToken() {
        return userToken;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ZanplayerApplication getApplicationInstance(){
        return instance;
    }

    /**
     * A null parameter is ignored and a null host is neither stored nor posted, after which
     * applyHost does nothing; the post precedes applyHost, so at that moment Urls still holds the
     * previous hosts.
     */
    private void applyOnlineParameter(OnlineParameter parameter) throws Exception{
        if(parameter == null) return;
        if(parameter.host != null){
            SPUtil.putObject("host", parameter.host);
            EventBus.getDefault().post(parameter.host);
        }
        applyHost(parameter.host);
    }

    /**
     * Declared to throw Exception to fit RxJava's Consumer; a failed request is only printed,
     * leaving Urls on its current hosts.
     */
    private static void logError(Throwable e) throws Exception{
        e.printStackTrace();
    }

    private void sendLoginFailure(LoginHelper.LoginResponse res){
        res.mResponseNo = LoginConstants.LOGIN_SUCCESS;
        Message msg = new Message();
        msg.what = LoginConstants.MSG_LOGIN;
        msg.obj = res;
        LoginHelper.getInstance(ZanplayerApplication.getInstance()).getHandler().sendMessage(msg);
    }

    private void applyHost(Host hostInfo) {
        if(hostInfo != null) {
            if (hostInfo.apiHost != null && !TextUtils.isEmpty(hostInfo.apiHost)) {
                Urls.mainHost = hostInfo.apiHost;
                Urls.aboutAppUrl = "https://" + Urls.mainHost + "/site/abouta.html";
                Urls.contactUrl = "https://" + Urls.mainHost + "/site/contact.html";
                Urls.privacyUrl = "https://" + Urls.mainHost + "/site/privacy.html";
                Urls.serviceUrl = "https://" + Urls.mainHost + "/site/service.html";
                Urls.copyrightUrl = "https://" + Urls.mainHost + "/site/copyright.html";
                Urls.releaseUrl = "https://" + Urls.mainHost + "/site/release.html";
                Urls.prayUrl = "https://" + Urls.mainHost + "/site/pray.html";
                Urls.registerUrl = "https://" + Urls.mainHost + "/user/register";
                Urls.forgotUrl = "https://" + Urls.mainHost + "/user/forgot";
                Urls.helpUrl = "https://" + Urls.mainHost + "/help/306_1.html";
            }
            if (hostInfo.downloadHost != null && !TextUtils.isEmpty(hostInfo.downloadHost)) {
                Urls.apiHost = hostInfo.downloadHost;
                Urls.baseUrl = "https://" + Urls.apiHost;
                Urls.aboutUrl = "https://" + Urls.apiHost + "/about/android";
            }
            if (hostInfo.imageHost != null && !TextUtils.isEmpty(hostInfo.imageHost)) {
                Urls.userHost = hostInfo.imageHost;
                Urls.boxUrl = "https://" + Urls.userHost + "/api/box";
                Urls.avatarUrl = "https://" + Urls.userHost + "/api/avatar";
            }
            if (hostInfo.staticHost != null && !TextUtils.isEmpty(hostInfo.staticHost)) {
                Urls.staticHost = hostInfo.staticHost;
                Urls.shareLogoUrl = "https://" + Urls.staticHost + "/logos/app-share.png";
            }
            // ak4Host and zanmsHost have no derived URLs in Urls, so only the host string changes.
            if (hostInfo.wapHost != null && !TextUtils.isEmpty(hostInfo.wapHost)) {
                Urls.ak4Host = hostInfo.wapHost;
            }
            if (hostInfo.playHost != null && !TextUtils.isEmpty(hostInfo.playHost)) {
                Urls.zanmsHost = hostInfo.playHost;
            }
        }
    }

    private void fetchOnlineParameters(){
        // Requests on the IO scheduler and applies the result on the main thread; the returned
        // Disposable is not kept, so nothing here can cancel it.
        final Observable<OnlineParameter> observable = ZanRetrofit.createService(ZanPlayerApi.class).checkUpdate();
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyOnlineParameter, ZanplayerApplication::logError);
    }

    public static void setUserToken(String userToken) {
        ZanplayerApplication.userToken = userToken;
    }

    public static void setAppContext(Context appContext) {
        ZanplayerApplication.appContext = appContext;
    }

    /**
     * The hooks below do nothing in this class and isLogin returns false, so pages calling through
     * ZanJavascriptInterface get false unless a subclass overrides it.
     */
    public void onWxUserRegistered(LoginHelper.WxUser user){}

    public void onFavVideo(int videoId){}

    public boolean isLogin(){
        return false;
    }

    public void onLoginCancelled(){}

    /** Stand-in: WeChat sign-in is not rebuilt (no WeChat SDK), so the user is told it is unavailable. */
    public void requestWechatLogin(){
        Toast.makeText(this, "微信登录暂不可用，请使用账号或短信验证码登录", Toast.LENGTH_LONG).show();
    }

    /** Stand-in: registering through WeChat is not rebuilt either. */
    public void registerWechatUser(LoginHelper.WxUser user){
        Toast.makeText(this, "微信注册暂不可用，请使用网页注册", Toast.LENGTH_LONG).show();
    }

    public void onPayResult(PayResponse res){}

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CacheUtil.init();

        fetchOnlineParameters();

        DeviceUtils.init(this);
        ZanplayerApplication.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }





    /**
     * Reads Urls.mainHost at call time, so it follows hosts applied by applyHost; entityKey must
     * be a decimal integer string or Integer.valueOf throws NumberFormatException, and body and
     * attach must not be null because they are URL-encoded as UTF-8.
     */
    public void startSustainActivity(String entity, String entityKey, String body, String attach){
        String orderKey = Sustain.buildKey(entity, Integer.valueOf(entityKey));
        try{
            // The v parameter is the current time in milliseconds, so every call produces a
            // distinct URL.
            Intent intent = ThanksActivity.newIntent(this,
                    "https://" + Urls.mainHost + "/sustain-h5/sustain.html?o=" + orderKey + "&b=" + URLEncoder.encode(body, "UTF-8") + "&a=" + URLEncoder.encode(attach, "UTF-8") + "&v=" + System.currentTimeMillis());
            // Needed because an Application context, not an Activity, starts the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch(UnsupportedEncodingException ex){
        }
    }


}
