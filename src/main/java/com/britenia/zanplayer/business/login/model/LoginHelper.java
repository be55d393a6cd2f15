/*
 * Keeps the app's single login session. It restores saved tokens, user name and status from
 * PreferencesController, starts login and logout requests on a DataGetter, and turns each reply
 * that reaches its Handler into updated static session fields, persisted preferences and a
 * listener callback. Callers get the one instance from getInstance, then call loginWithPassword,
 * loginWithPhone or logout; each returns a code at once and finishes asynchronously. The int field
 * status gates requests: login needs 0, logout needs 0 or 6, and the handler sets it again when
 * the reply arrives.
 */
package com.britenia.zanplayer.business.login.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.britenia.zanplayer.business.login.PreferencesController;
import com.britenia.zanplayer.utils.Base64;

import java.io.Serializable;

public class LoginHelper {
    private static final String TAG = "LoginHelper";
    public static final String REGISTER_TYPE = "register";
    public static final String ACTIVE_TYPE   = "active";
    public static final String LOGIN_TYPE    = "login";
    public static final String ACTION_KEY    = "action";
    // Results of DataGetter: 7 register, 9 activate, 11 login, 13 logout
    private final        Handler handler     = new Handler() {
        // The no-argument Handler constructor binds to the Looper of the thread that builds this
        // object, which is the thread making the first getInstance call, so that thread must have
        // a Looper and every reply below runs on it.
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            // Only the four request kinds are handled; a message with any other what value changes
            // nothing and notifies no listener.
            switch (msg.what) {
                case LoginConstants.MSG_REGISTER:
                    // A null payload is treated as a failed request: status returns to 0 so a new
                    // request may start, and listeners get the default error code.
                    if (msg.obj == null) {
                        status = 0;
                        listeners.dispatch(LoginConstants.MSG_REGISTER, LoginConstants.REGISTER_DEFAULT_ERROR, null);
                    } else {
                        RegisterResponse response = (RegisterResponse) msg.obj;
                        if (response.mResponseNo != LoginConstants.REGISTER_SUCCESS) {
                            status = 0;
                            listeners.dispatch(LoginConstants.MSG_REGISTER, response.mResponseNo, null);
                        } else {
                            // A successful register leaves status at 2, not 0, so later login
                            // calls return 3 and logout returns 3 until status changes again.
                            status = 2;
                            sBduss = response.mBduss;
                            sPtoken = response.mPtoken;
                            sStoken = response.mStoken;
                            loginStatus = status;
                            preferences.setUserName(response.mUname);
                            // The tokens are written to preferences after the static fields are
                            // set, so the next constructor run restores the same session.
                            saveCredentials(sBduss, sPtoken, sStoken);
                            saveStatus(loginStatus);
                            listeners.dispatch(LoginConstants.MSG_REGISTER, LoginConstants.REGISTER_SUCCESS, null);
                        }
                    }
                    break;
                case LoginConstants.MSG_ACTIVATE:
                    if (msg.obj == null) {
                        status = 0;
                        listeners.dispatch(LoginConstants.MSG_ACTIVATE, LoginConstants.ACTIVATE_FAILED, null);
                    } else {
                        ActiveResponse response = (ActiveResponse) msg.obj;
                        // Only NICKNAME_TOO_LONG keeps its own code for listeners; every other
                        // non-OK reply is reported as ACTIVATE_FAILED.
                        switch (response.mResponseNo) {
                            case LoginConstants.NICKNAME_TOO_LONG:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_ACTIVATE, LoginConstants.NICKNAME_TOO_LONG, null);
                                break;
                            case LoginConstants.ACTIVATE_OK:
                                // Activation sets status and the saved login status to 6 but
                                // leaves the stored tokens as they were.
                                status = 6;
                                loginStatus = status;
                                saveStatus(loginStatus);
                                listeners.dispatch(LoginConstants.MSG_ACTIVATE, LoginConstants.ACTIVATE_OK, null);
                                break;
                            default:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_ACTIVATE, LoginConstants.ACTIVATE_FAILED, null);
                        }
                    }
                    break;
                case LoginConstants.MSG_LOGIN:
                    if (msg.obj == null) {
                        status = 0;
                        listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_DEFAULT_ERROR, null);
                    } else {
                        LoginResponse response = (LoginResponse) msg.obj;
                        switch (response.mResponseNo) {
                            case LoginConstants.LOGIN_SUCCESS:
                                // Status 6 is the logged-in state, which lets logout start a
                                // request.
                                status = 6;
                                sBduss = response.mBduss;
                                sPtoken = response.mPtoken;
                                sStoken = response.mStoken;
                                sUname = response.mUname;
                                sUid = response.mUid;
                                // The whole reply is kept so getUserInfo can return it, including
                                // mWxUser when the reply had one.
                                userInfo = response;

                                loginStatus = status;
                                saveCredentials(sBduss, sPtoken, sStoken);
                                saveStatus(loginStatus);
                                preferences.setUserName(response.mUname);
                                preferences.setUin(response.mUid);
                                listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_SUCCESS, null);
                                break;
                            case LoginConstants.LOGIN_DEFAULT_ERROR:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_DEFAULT_ERROR, null);
                                break;
                            // For this and the next five failure codes the reply's mVcodeStr is
                            // passed to listeners as the extra value, so a caller can show the
                            // challenge and retry with it.
                            case LoginConstants.LOGIN_CAPTCHA_REQUIRED:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_CAPTCHA_REQUIRED, response.mVcodeStr);
                                break;
                            case LoginConstants.LOGIN_CAPTCHA_MISMATCH:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_CAPTCHA_MISMATCH, response.mVcodeStr);
                                break;
                            case LoginConstants.LOGIN_CREDENTIALS_WRONG:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_CREDENTIALS_WRONG, response.mVcodeStr);
                                break;
                            case LoginConstants.LOGIN_ACCOUNT_NOT_EXIST:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_ACCOUNT_NOT_EXIST, response.mVcodeStr);
                                break;
                            case LoginConstants.LOGIN_PASSWORD_WRONG:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_PASSWORD_WRONG, response.mVcodeStr);
                                break;
                            case LoginConstants.LOGIN_FORBIDDEN:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_FORBIDDEN, response.mVcodeStr);
                                break;
                            // Any reply code not listed above is reported as LOGIN_DEFAULT_ERROR
                            // with no extra value.
                            default:
                                status = 0;
                                listeners.dispatch(LoginConstants.MSG_LOGIN, LoginConstants.LOGIN_DEFAULT_ERROR, null);
                        }
                    }
                    break;
                case LoginConstants.MSG_LOGOUT:
                    if (msg.obj == null) {
                        status = 0;
                        listeners.dispatch(LoginConstants.MSG_LOGOUT, LoginConstants.LOGOUT_DEFAULT_ERROR, null);
                    } else {
                        LogoutResponse response = (LogoutResponse) msg.obj;
                        if (response.mResponseNo != LoginConstants.LOGOUT_SUCCESS) {
                            // Failure still resets status to 0 so logout can be called again; the
                            // session stays untouched.
                            status = 0;
                            listeners.dispatch(LoginConstants.MSG_LOGOUT, LoginConstants.LOGOUT_DEFAULT_ERROR, null);
                        } else {
                            // Logout clears the token fields and the saved user name and uin, but
                            // sUname and sUid keep their values until clearSession runs.
                            sBduss = "";
                            sStoken = "";
                            sPtoken = "";
                            status = 0;
                            loginStatus = status;
                            preferences.setUserName("");
                            preferences.setUin("");
                            saveCredentials(sBduss, sPtoken, sStoken);
                            saveStatus(loginStatus);
                            listeners.dispatch(LoginConstants.MSG_LOGOUT, LoginConstants.LOGOUT_SUCCESS, null);
                        }
                    }
            }
        }
    };

    private              DataModel    dataModel;
    private              DataGetter   dataGetter;
    /**
     * These static fields hold the session for all callers; the handler and clearSession write
     * them and the getters read them.
     */
    private static       String       sBduss                           = "";
    private static       String       sDefaultValue                    = "";
    private static       String       sAndroidId                       = "";
    private static       LoginHelper  instance                         = null;
    private static       boolean      sInitialized                     = false;
    private static       String       sPtoken                          = "";
    private static       String       sStoken                          = "";
    private static       String       sUnused                          = "";
    private static       String       sUname                           = "";
    private static       String       sUid                             = "";
    private static       String       sEmail                           = "";
    /**
     * Loaded from preferences in the constructor and read only by matchesCredentials.
     */
    private static       String       sPassword                        = "";
    private              Context      appContext;
    /**
     * Saved login status; starts at -1 and is replaced by the stored value in the constructor, so
     * -1 is seen only before construction ends.
     */
    private              int          loginStatus                      = -1;
    private              ListenerManager listeners                        = new ListenerManager();
    /**
     * Request state: 0 idle, 5 login running, 3 logout running, 6 logged in, 2 after register. It
     * is memory only and starts at 0 on each new instance.
     */
    private              int status                           = 0;
    private              PreferencesController preferences;
    private              LoginResponse userInfo;

    /**
     * ANDROID_ID is read only on API 29 and above; on lower levels sAndroidId stays empty, so each
     * login call tries again and sends an empty deviceId.
     */
    static final void loadAndroidId(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * Synchronized so two threads cannot both build an instance; only the first caller's context
     * is used, and later contexts are ignored.
     */
    public static synchronized LoginHelper getInstance(Context context) throws IllegalArgumentException {
        if (instance == null) {
            instance = new LoginHelper(context);
        }
        return instance;
    }

    /**
     * Static session fields are filled from preferences before any request can run. sEmail is
     * taken from the stored nickname.
     */
    private LoginHelper(Context context) {
        this.preferences = PreferencesController.getInstance(context);
        sBduss = this.preferences.getBduss();
        sPtoken = this.preferences.getPtoken();
        sStoken = this.preferences.getStoken();
        sUname = this.preferences.getUserName();
        sUid = this.preferences.getUin();
        sEmail = this.preferences.getNickname();
        sPassword = this.preferences.getPassword();
        this.loginStatus = this.preferences.getLoginStatus();

        appContext = context;

        ensureAndroidId(context);
    }

    private void ensureAndroidId(Context context) {
        if(TextUtils.isEmpty(sAndroidId)){
            loadAndroidId(context);
        }
    }

    /**
     * Nulls become empty strings before saving, so clearSession can pass three nulls and the
     * stored tokens end up as "".
     */
    private void saveCredentials(String bduss, String ptoken, String stoken) {
        if (bduss == null) {
            bduss = "";
        }

        if (ptoken == null) {
            ptoken = "";
        }

        if (stoken == null) {
            stoken = "";
        }

        this.preferences.setLoginTokens(bduss, ptoken, stoken);
    }

    /**
     * Negative values are saved as 0; for example the initial -1 would be stored as 0.
     */
    private void saveStatus(int loginStatus) {
        if (loginStatus < 0) {
            loginStatus = 0;
        }
        this.preferences.setLoginStatus(loginStatus);
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which yields false here
     * rather than an exception.
     */
    public static final boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isAvailable();
    }

    /**
     * Rejects null, the empty string and the literal text "null", so "null" typed as a user name
     * gets code 1 or 2 from the login methods.
     */
    static final boolean isValidInput(String input) {
        if (input == null || input.length() == 0 || input.equals("null")) {
            return false;
        }
        return true;
    }

    /**
     * Appends LoginConstants.USS_SUFFIX before Base64 encoding; an empty or null argument gives ""
     * rather than encoding the suffix alone.
     */
    public static String encodeUss(String bduss) {
        return TextUtils.isEmpty(bduss) ? "" : Base64.encodeToString((bduss + LoginConstants.USS_SUFFIX).getBytes());
    }

    public String getEncodedBduss() {
        return (TextUtils.isEmpty(sBduss)) ? "" : Base64.encodeToString((sBduss + LoginConstants.USS_SUFFIX).getBytes());
    }

    public String getUid() {
        return sUid;
    }

    public String getUname() {
        return sUname;
    }

    /**
     * Gives "" with no bduss; otherwise the raw bduss, then "::", then the value from
     * getEncodedBduss for the same bduss.
     */
    public String getCookieHeader() {
        return (TextUtils.isEmpty(sBduss)) ? "" : (getBdussOrDefault() + "::" + getEncodedBduss());
    }

    public boolean hasBduss() {
        // Whitespace is trimmed first, so a bduss of "  " counts as absent here even though
        // TextUtils.isEmpty elsewhere treats it as present.
        if (sBduss != null && sBduss.trim().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * An empty stored bduss never matches, even when aBduss is also empty.
     */
    public boolean isCurrentBduss(String aBduss) {
        return (!TextUtils.isEmpty(sBduss)) && sBduss.equals(aBduss);
    }

    /**
     * Compares against the credentials loaded in the constructor. All four strings must be
     * non-empty, and the result is true only when the saved loginStatus is 4.
     */
    public boolean matchesCredentials(String usrName, String usrPwd) {
        if (TextUtils.isEmpty(usrName) || TextUtils.isEmpty(usrPwd)
                || TextUtils.isEmpty(sUname) || TextUtils.isEmpty(sPassword)) {
            return false;
        }
        return (usrName.equals(sUname) && usrPwd.equals(sPassword) && this.loginStatus == 4);
    }

    /**
     * Returns whatever ListenerManager.addListener reports; the listeners added here receive every
     * dispatch from the handler.
     */
    public boolean addLoginListener(ILoginListener listener) {
        return this.listeners.addListener(listener);
    }

    public boolean removeLoginListener(ILoginListener listener) {
        return this.listeners.removeListener(listener);
    }

    /**
     * Persists empty tokens and clears the in-memory identity, but leaves status, loginStatus and
     * the stored user name as they are.
     */
    public void clearSession() {
        saveCredentials(null, null, null);
        sBduss = "";
        sPtoken = "";
        sStoken = "";
        sUname = "";
        sUid = "";
    }

    /**
     * Returns 4 no network, 1 bad user name, 2 bad password, 3 a request already running or not
     * idle, or 10 once the request is started; the result arrives later through the handler.
     * Synchronized so two callers cannot both pass the status check.
     */
    public synchronized int loginWithPassword(Context context, String usrName, String usrPwd, String vcode, String vcodeStr) {
        // Checks run in this order, so an offline call with an empty user name returns 4, not 1.
        if (!isNetworkAvailable(context)) {
            return 4;
        }
        if (!isValidInput(usrName)) {
            return 1;
        }
        if (!isValidInput(usrPwd)) {
            return 2;
        }
        if (status != 0) {
            return 3;
        }
        DataModel model = new DataModel();
        model.username = usrName;
        // The password is Base64 encoded before it goes into the request model; the phone variant
        // sends its code unchanged.
        model.password = Base64.encodeToString(usrPwd.getBytes());
        model.requestType = Integer.toString(1);
        model.userToken = LoginConstants.USER_TOKEN;
        model.appPrefix = LoginConstants.APP_PREFIX;
        model.clientType = LoginConstants.CLIENT_TYPE;
        model.authTokenSeed = LoginConstants.AUTH_TOKEN_SEED;
        model.format = LoginConstants.FORMAT_XML;
        model.verifyCode = vcode;
        model.vcodeStr = vcodeStr;
        // The device id is retried here in case it was still empty when the instance was built.
        if (TextUtils.isEmpty(sAndroidId)) {
            loadAndroidId(context);
        }
        model.deviceId = sAndroidId;
        model.userId = LoginConstants.USER_ID;
        model.flag = Integer.toString(0);
        model.mode = Integer.toString(3);
        model.bduss = "";
        // Status is set before the getter starts so a second call made meanwhile returns 3.
        status = 5;
        dataGetter = new DataGetter(context, handler, model, DataGetter.ACTION_LOGIN);
        dataGetter.start();
        return 10;
    }

    /**
     * Same checks, return codes and request fields as loginWithPassword. The phone number travels
     * in the username field, the SMS code in the password field, and the action is
     * ACTION_LOGIN_PHONE.
     */
    public synchronized int loginWithPhone(Context context, String phoneNum, String verifyCode, String vcode, String vcodeStr) {
        if (!isNetworkAvailable(context)) {
            return 4;
        }
        if (!isValidInput(phoneNum)) {
            return 1;
        }
        if (!isValidInput(verifyCode)) {
            return 2;
        }
        if (status != 0) {
            return 3;
        }
        DataModel model = new DataModel();
        model.username = phoneNum;
        // The verify code is sent as given, without Base64 encoding.
        model.password = verifyCode;
        model.requestType = Integer.toString(1);
        model.userToken = LoginConstants.USER_TOKEN;
        model.appPrefix = LoginConstants.APP_PREFIX;
        model.clientType = LoginConstants.CLIENT_TYPE;
        model.authTokenSeed = LoginConstants.AUTH_TOKEN_SEED;
        model.format = LoginConstants.FORMAT_XML;
        model.verifyCode = vcode;
        model.vcodeStr = vcodeStr;
        if (TextUtils.isEmpty(sAndroidId)) {
            loadAndroidId(context);
        }
        model.deviceId = sAndroidId;
        model.userId = LoginConstants.USER_ID;
        model.flag = Integer.toString(0);
        model.mode = Integer.toString(3);
        model.bduss = "";
        status = 5;
        dataGetter = new DataGetter(context, handler, model, DataGetter.ACTION_LOGIN_PHONE);
        dataGetter.start();
        return 10;
    }

    /**
     * Returns 12 once the request starts, 4 without network, or 3 when status is neither 0 nor 6,
     * for example while a login is running (5) or after register (2).
     */
    public int logout(Context context) {
        if (this.status == 0 || this.status == 6) {
            if (isNetworkAvailable(context)) {
                DataModel model = new DataModel();
                // Uses getBdussOrDefault, so a logout with no stored bduss still sends a value.
                model.bduss = this.getBdussOrDefault();
                model.ptoken = sPtoken;
                model.stoken = sStoken;
                model.authTokenSeed = LoginConstants.AUTH_TOKEN_SEED;
                model.appPrefix = LoginConstants.APP_PREFIX;
                model.clientType = LoginConstants.CLIENT_TYPE;
                // Status 3 blocks further login and logout calls until the handler processes the
                // logout reply.
                this.status = 3;
                this.dataGetter = new DataGetter(context, this.handler,
                        model, DataGetter.ACTION_LOGOUT);
                this.dataGetter.start();
                return 12;
            }
            return 4;
        }
        return 3;
    }


    /**
     * With no bduss, returns the Base64 encoding of "0" instead of an empty string.
     */
    public String getBdussOrDefault() {
        return (TextUtils.isEmpty(sBduss)) ? Base64.encodeToString("0".getBytes()) : sBduss;
    }

    /** The reply of the last successful login. */
    public LoginResponse getUserInfo() {
        return userInfo;
    }

    /** True while a login request runs (status 5 until its reply is handled). */
    public boolean isLoggingIn() {
        return status == 5;
    }

    public Handler getHandler() {
        return handler;
    }


    /**
     * Fields start as "" and errno "0" so toString never prints null for them; the handler reads
     * only mResponseNo, the three tokens and mUname.
     */
    @Keep
    static final class RegisterResponse {
        public String mErrNo;
        public String mNeedVcode;
        public String mVcodeStr;
        public String mUid;
        public String mUname;
        public String mBduss;
        public String mPtoken;
        public String mStoken;
        public int    mResponseNo;

        /**
         * mResponseNo starts at 0, which the handler compares with REGISTER_SUCCESS.
         */
        RegisterResponse() {
            mErrNo = "0";
            mNeedVcode = "";
            mVcodeStr = "";
            mUid = "";
            mUname = "";
            mBduss = "";
            mPtoken = "";
            mStoken = "";
            mResponseNo = 0;
        }

        @Override
        public String toString() {
            return "RegisterResponse:\n" + "errno=" + this.mErrNo + "\n"
                    + "needVcode=" + this.mNeedVcode + "\n" + "vcodeStr="
                    + this.mVcodeStr + "\n" + "uid=" + this.mUid + "\n"
                    + "uname=" + this.mUname + "\n" + "bduss=" + this.mBduss
                    + "\n" + "ptoken=" + this.mPtoken + "\n" + "stoken="
                    + this.mStoken + "\n";
        }
    }

    /**
     * Only mResponseNo is read by the handler; the other fields appear only in toString.
     */
    @Keep
    static final class LogoutResponse {
        public String mErrNo;
        public String mUid;
        public String mUname;
        public String mBduss;
        public int    mResponseNo;

        LogoutResponse() {
            mBduss = "";
            mErrNo = "0";
            mResponseNo = 0;
            mUid = "";
            mUname = "";
        }

        @Override
        public String toString() {
            return "LogoutResponse:\nerrno=" + this.mErrNo + "\nuid="
                    + this.mUid + "\nuname=" + this.mUname + "\nbduss="
                    + this.mBduss + "\n";
        }
    }

    /**
     * Kept whole as userInfo after a successful login and returned by getUserInfo.
     */
    @Keep
    public static final class LoginResponse implements Serializable {
        public String mErrNo;
        public String mNeedVcode;
        public String mVcodeStr;
        public String mWeakpass;
        public String mUid;
        public String mUname;
        private String mEmail;
        public String mBduss;
        public String mPtoken;
        public String mStoken;
        public int    mResponseNo;
        /**
         * Left null unless set after construction; toString then prints null instead of calling
         * toJson.
         */
        public WxUser mWxUser;

        public LoginResponse() {
            mErrNo = "0";
            mNeedVcode = "";
            mVcodeStr = "";
            mWeakpass = "";
            mUid = "";
            mUname = "";
            mEmail = "";
            mBduss = "";
            mPtoken = "";
            mStoken = "";
            mResponseNo = 0;
        }

        @Override
        public String toString() {
            return "LoginResponse:\n" + "errno=" + this.mErrNo + "\n"
                    + "needVcode=" + this.mNeedVcode + "\n" + "vcodeStr="
                    + this.mVcodeStr + "\n" + "uid=" + this.mUid + "\n"
                    + "uname=" + this.mUname + "\n" + "email=" + this.mEmail + "\n"
                    + "bduss=" + this.mBduss + "\n" + "ptoken=" + this.mPtoken + "\n"
                    + "stoken=" + this.mStoken + "\n" + "weakpass=" + this.mWeakpass + "\n" + "wxuser="
                    + (this.mWxUser == null ? null : this.mWxUser.toJson()) +
                    "\n";
        }
    }

    /**
     * Plain fields that Gson fills and writes by name in fromJSON and toJson.
     */
    @Keep
    public static final class WxUser {
        public String openid;
        public String nickname;
        public String headimgurl;//头像地址
        public String province;//省份
        public String city;//城市
        public String country;//国家
        public int    sex;//性别
        public String unionid;


        /**
         * A null or empty string gives null without calling Gson.
         */
        public static WxUser fromJSON(String json) {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return new Gson().fromJson(json, WxUser.class);
        }

        /**
         * Parts are joined with no separator, and a null part prints as "null": country "A",
         * province null, city "C" gives "AnullC".
         */
        public String getAddress() {
            return this.country + this.province + this.city;
        }

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    /**
     * The handler reads only mResponseNo; mErrNo appears only in toString.
     */
    @Keep
    static final class ActiveResponse {
        public String mErrNo;
        public int    mResponseNo;

        ActiveResponse() {
            mErrNo = "0";
            mResponseNo = 0;
        }

        @Override
        public String toString() {
            return "ActiveResponse:\n" + "errno=" + this.mErrNo + "\n";
        }
    }
}
