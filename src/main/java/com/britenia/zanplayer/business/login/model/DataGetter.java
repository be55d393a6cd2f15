/*
 * Runs one login-related network action on a worker thread and posts its outcome to a Handler. The
 * constructor fixes the action type, the DataModel holding the request fields, and an Apache
 * HttpClient. That client goes through a fixed proxy when the active network's extra info ends in
 * "wap". run() builds the form parameters for the action and passes them to the matching request
 * method, then sends whatever comes back to the handler. Each request method posts a form, appends
 * the raw reply to a cache file, parses it as JSON with Gson and maps the server's error number to
 * a local result code. A non-200 status, an empty body or any exception gives that action's
 * default error code instead. cancel() only has an effect if it is called before run() begins.
 */
package com.britenia.zanplayer.business.login.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.britenia.zanplayer.component.dbmanager.CgiCacheNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 后台网络请求处理
 *
 */
public class DataGetter extends Thread {
    
    private static final String TAG = "DataGetter";
    
    /**
     * Compile-time switch for logDebug; while it is true, every logDebug call writes to logcat.
     */
    private static final boolean DEBUG = true;
    
    public static final String NETWORK_WAP = "wap";
    
    public static final String NETWORK_NET = "net";
    
    /**
     * Action codes passed to the constructor. run() tests actionType against each one in a
     * separate if block, so a code that matches none of them posts no message at all.
     */
    public static final int ACTION_ACTIVE = 1;
    
    public static final int ACTION_LOGIN = 2;
    
    public static final int ACTION_LOGIN_PHONE = 4;
    
    public static final int ACTION_LOGOUT = 3;
    
    public static final int ACTION_REGISTER = 0;
    
    /**
     * Shared with the caller. The build methods read the request fields from it and also write the
     * computed sig back into it.
     */
    private DataModel dataModel;
    
    private Context context;
    
    /**
     * Receives the result messages. run() sets it to null when it finds the thread already
     * cancelled.
     */
    private Handler handler;
    
    private int actionType;
    
    /**
     * Built in the constructor; run() rebuilds it only if it is null.
     */
    private DefaultHttpClient httpClient = null;
    
    /**
     * Set by cancel() and read once at the start of run(). Cancelling after the request has
     * started does not stop the result from being posted.
     */
    private boolean cancelled;
    
    /**
     * The client, and with it the proxy decision, is fixed here from whichever network is active
     * at construction time, not when run() executes.
     */
    public DataGetter(Context context, Handler handler, DataModel dataModel, int actionType) {
        this.context = context;
        this.handler = handler;
        this.dataModel = dataModel;
        this.actionType = actionType;
        this.cancelled = false;
        httpClient = createHttpClient(context);
    }
    
    /**
     * Joins the pieces with no separator and logs them under TAG when DEBUG is on; for example,
     * {"a", "b"} is logged as "ab".
     */
    private static final void logDebug(String[] texts) {
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < texts.length; i++) {
                sb.append(texts[i]);
            }
            Log.d(TAG, sb.toString());
        }
    }
    
    public void cancel() {
        cancelled = true;
    }
    
    /**
     * 请求登录接口
     * 
     * @param params 请求参数
     * @return 含有登录结果的 LoginResponse
     */
    private LoginHelper.LoginResponse requestLogin(ArrayList<NameValuePair> params) {
        boolean verifyCodeRequired = !TextUtils.isEmpty(dataModel.verifyCode);
        
        // Starts at the default error code, so any path below that does not parse a reply returns
        // a failure.
        LoginHelper.LoginResponse loginResponse = new LoginHelper.LoginResponse();
        loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
        try {
            // createPost is inside the try, so an encoding failure (IllegalArgumentException) is
            // also caught below and becomes the default error.
            HttpPost httpRequest = createPost(LoginConstants.getLoginUrl(), "UTF-8", params);
            
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = EntityUtils.toString(httpResponse.getEntity());
                
                // The raw body is appended to the cache file before parsing, so replies that later
                // fail to parse are still recorded.
                cacheResponse(context, responseContent);
                if (!TextUtils.isEmpty(responseContent)) {
                    // Gson builds a new LoginResponse from the JSON, replacing the default object.
                    // The server's mErrNo is then translated into a local code by
                    // LoginConstants.mapLoginErrorNo. If Gson yields null, that null is what run()
                    // receives and sends.
                    loginResponse = parseLoginResponse(responseContent);
                    if (loginResponse != null) {
                        loginResponse.mResponseNo = LoginConstants.mapLoginErrorNo(loginResponse.mErrNo);
                    }
                } else {
                    loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
                }
            } else {
                // Consumes the body of a non-200 reply so the connection's resources are released
                // before the default error is returned.
                httpResponse.getEntity().consumeContent();
                loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
            }
        } catch (IOException e) {
            // Network failures, malformed JSON and any other exception all end in the default
            // login error instead of propagating out of run().
            loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
        } catch (Exception e) {
            loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
        }
        return loginResponse;
    }
    
    /**
     * 请求手机登录接口
     * 
     * @param params 请求参数
     * @return 含有登录结果的 LoginResponse
     */
    private LoginHelper.LoginResponse requestLoginPhone(ArrayList<NameValuePair> params) {
        // Same flow as requestLogin, but posted to the phone login URL. run() also builds its
        // parameters with buildLoginParams.
        LoginHelper.LoginResponse loginResponse = new LoginHelper.LoginResponse();
        loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
        try {
            HttpPost httpRequest = createPost(LoginConstants.getLoginPhoneUrl(), "UTF-8", params);
            
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = EntityUtils.toString(httpResponse.getEntity());
                cacheResponse(context, responseContent);
                if (!TextUtils.isEmpty(responseContent)) {
                    loginResponse = parseLoginResponse(responseContent);
                    if (loginResponse != null) {
                        loginResponse.mResponseNo = LoginConstants.mapLoginErrorNo(loginResponse.mErrNo);
                    }
                } else {
                    loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
                }
            } else {
                httpResponse.getEntity().consumeContent();
                loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
            }
        } catch (IOException e) {
            loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
        } catch (Exception e) {
            loginResponse.mResponseNo = LoginConstants.LOGIN_DEFAULT_ERROR;
        }
        return loginResponse;
    }
    
    /**
     *  请求登出接口
     * 
     * @param params 请求参数
     * @return 含有登出结果的 LogoutResponse
     */
    private LoginHelper.LogoutResponse requestLogout(ArrayList<NameValuePair> params) {
        // Logout result: it defaults to LOGOUT_DEFAULT_ERROR, and a parsed mErrNo is translated by
        // mapLogoutErrorNo.
        LoginHelper.LogoutResponse logoutResponse = new LoginHelper.LogoutResponse();
        logoutResponse.mResponseNo = LoginConstants.LOGOUT_DEFAULT_ERROR;
        try {
            HttpPost httpRequest = createPost(LoginConstants.getLogoutUrl(), "UTF-8", params);
            
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = EntityUtils.toString(httpResponse.getEntity());
                cacheResponse(context, responseContent);
                if (!TextUtils.isEmpty(responseContent)) {
                    logoutResponse = parseLogoutResponse(responseContent);
                    if (logoutResponse != null) {
                        logoutResponse.mResponseNo = LoginConstants.mapLogoutErrorNo(logoutResponse.mErrNo);
                    }
                } else {
                    logoutResponse.mResponseNo = LoginConstants.LOGOUT_DEFAULT_ERROR;
                }
            } else {
                httpResponse.getEntity().consumeContent();
                logoutResponse.mResponseNo = LoginConstants.LOGOUT_DEFAULT_ERROR;
            }
        } catch (JsonSyntaxException e) {
            logoutResponse.mResponseNo = LoginConstants.LOGOUT_DEFAULT_ERROR;
        } catch (IOException e) {
            logoutResponse.mResponseNo = LoginConstants.LOGOUT_DEFAULT_ERROR;
        } catch (Exception e) {
            logoutResponse.mResponseNo = LoginConstants.LOGOUT_DEFAULT_ERROR;
        }
        return logoutResponse;
    }
    
    /**
     * 请求激活接口
     * 
     * @param params 请求参数
     * @return 含有激活结果的 ActiveResponse
     */
    private LoginHelper.ActiveResponse requestActive(ArrayList<NameValuePair> params) {
        // Activation result: it defaults to ACTIVATE_FAILED, and a parsed mErrNo is translated by
        // mapActivateErrorNo.
        LoginHelper.ActiveResponse activeResponse = new LoginHelper.ActiveResponse();
        activeResponse.mResponseNo = LoginConstants.ACTIVATE_FAILED;
        try {
            HttpPost httpRequest = createPost(LoginConstants.getActivateUrl(), "UTF-8", params);
            
            // 发送POST请求
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            
            // 请求成功
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = EntityUtils.toString(httpResponse.getEntity());
                cacheResponse(context, responseContent);
                if (!TextUtils.isEmpty(responseContent)) {
                    activeResponse = parseActiveResponse(responseContent);
                    if (activeResponse != null) {
                        activeResponse.mResponseNo = LoginConstants.mapActivateErrorNo(activeResponse.mErrNo);
                    }
                } else {
                    activeResponse.mResponseNo = LoginConstants.ACTIVATE_FAILED;
                }
            } else {
                httpResponse.getEntity().consumeContent();
                activeResponse.mResponseNo = LoginConstants.ACTIVATE_FAILED;
            }
        } catch (JsonSyntaxException e) {
            activeResponse.mResponseNo = LoginConstants.ACTIVATE_FAILED;
        } catch (IOException e) {
            activeResponse.mResponseNo = LoginConstants.ACTIVATE_FAILED;
        } catch (Exception e) {
            activeResponse.mResponseNo = LoginConstants.ACTIVATE_FAILED;
        }
        return activeResponse;
    }
    
    /**
     * 请求注册接口
     * 
     * @param params 请求参数
     * @return 含有注册结果的 RegisterResponse
     */
    private LoginHelper.RegisterResponse requestRegister(ArrayList<NameValuePair> params) {
        boolean verifyCodeRequired = !TextUtils.isEmpty(dataModel.verifyCode);
        
        LoginHelper.RegisterResponse registerResponse = new LoginHelper.RegisterResponse();
        // The starting code here is REGISTER_SUCCESS. Every failure path below overwrites it with
        // REGISTER_DEFAULT_ERROR, and run() also downgrades a success that lacks mBduss.
        registerResponse.mResponseNo = LoginConstants.REGISTER_SUCCESS;
        try {
            // Charset names are matched case-insensitively, so "utf-8" encodes the form the same
            // way as "UTF-8" does elsewhere.
            HttpPost httpRequest = createPost(LoginConstants.getRegisterUrl(), "utf-8", params);
            
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = EntityUtils.toString(httpResponse.getEntity());
                cacheResponse(context, responseContent);
                if (!TextUtils.isEmpty(responseContent)) {
                    registerResponse = parseRegisterResponse(responseContent);
                    if (registerResponse != null) {
                        registerResponse.mResponseNo = LoginConstants.mapRegisterErrorNo(registerResponse.mErrNo);
                    }
                } else {
                    registerResponse.mResponseNo = LoginConstants.REGISTER_DEFAULT_ERROR;
                }
            } else {
                httpResponse.getEntity().consumeContent();
                registerResponse.mResponseNo = LoginConstants.REGISTER_DEFAULT_ERROR;
            }
        } catch (JsonSyntaxException e) {
            registerResponse.mResponseNo = LoginConstants.REGISTER_DEFAULT_ERROR;
        } catch (IOException e) {
            registerResponse.mResponseNo = LoginConstants.REGISTER_DEFAULT_ERROR;
        } catch (Exception e) {
            registerResponse.mResponseNo = LoginConstants.REGISTER_DEFAULT_ERROR;
        }
        return registerResponse;
    }
    
    
    /**
     * @return DefaultHttpClient
     */
    private static final DefaultHttpClient createHttpClient(Context context) {
        // Uses the HTTP/1.1 parameters from createHttpParams. On a wap network, every request is
        // routed through a fixed proxy host on port 80.
        final HttpParams params = createHttpParams();
        if (isWapProxy(context)) {
            // 设代理参数
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost("10.0.0.172", 80));
        }
        return new DefaultHttpClient(params);
    }
    
    private void clearHandler() {
        this.handler = null;
    }
    
    /**
     * Returns false when there is no active network or no extra info. Otherwise it is true only if
     * the extra info ends with "wap". The comparison is case-sensitive: "abcwap" matches and
     * "ABCWAP" does not.
     */
    private static boolean isWapProxy(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo == null || activeNetInfo.getExtraInfo() == null) {
            return false;
        }
        return activeNetInfo.getExtraInfo().endsWith("wap");
    }
    
    /**
     * 构建请求的参数
     * 
     * @param dataModel 包含请求参数的数据集
     * @return 请求参数的列表
     */
    private ArrayList<NameValuePair> buildActiveParams(DataModel dataModel) {
        // Activation sends unick and bduss, a token derived from bduss, and a fixed from value.
        ArrayList<NameValuePair> activeParams = new ArrayList<NameValuePair>();
        
        activeParams.add(new BasicNameValuePair("unick", dataModel.unick));
        activeParams.add(new BasicNameValuePair("bduss", dataModel.bduss));
        // The token is CgiCacheNode.computeMd5 of bduss followed by LoginConstants.SIGN_KEY. A
        // null bduss is concatenated as the text "null".
        activeParams.add(new BasicNameValuePair("token",
            CgiCacheNode.computeMd5(dataModel.bduss + LoginConstants.SIGN_KEY)));
        activeParams.add(new BasicNameValuePair("from", "android"));
        
        return activeParams;
    }
    
    private LoginHelper.ActiveResponse parseActiveResponse(String xml)
            throws JsonSyntaxException, IOException {
        // The reply is parsed as JSON by Gson. A JsonSyntaxException reaches requestActive, which
        // maps it to ACTIVATE_FAILED.
        Gson gson = new Gson();
        LoginHelper.ActiveResponse resp = gson.fromJson(xml, LoginHelper.ActiveResponse.class);
        return resp;
    }
    
    /**
     * 构建请求的参数
     * 
     * @param dataModel 包含请求参数的数据集
     * @return 请求参数的列表
     */
    private ArrayList<NameValuePair> buildLoginParams(DataModel dataModel) {
        // Each field is added as a form pair and also concatenated, in the same alphabetical key
        // order, into the string that is signed.
        ArrayList<NameValuePair> loginParams = new ArrayList<NameValuePair>();
        
        loginParams.add(new BasicNameValuePair("appid", dataModel.appId));
        String vappid = dataModel.appId;
        
        String vcert_id = dataModel.certId;
        loginParams.add(new BasicNameValuePair("cert_id", vcert_id));
        
        String vclientid = dataModel.clientId;
        loginParams.add(new BasicNameValuePair("clientid", vclientid));
        
        String vclientip = dataModel.clientIp;
        loginParams.add(new BasicNameValuePair("clientip", vclientip));
        
        String vcrypttype = dataModel.cryptType;
        loginParams.add(new BasicNameValuePair("crypttype", vcrypttype));
        
        String visphone = dataModel.isPhone;
        loginParams.add(new BasicNameValuePair("isphone", visphone));
        
        String vlogin_type = dataModel.loginType;
        loginParams.add(new BasicNameValuePair("login_type", vlogin_type));
        
        String vpassword = dataModel.password;
        loginParams.add(new BasicNameValuePair("password", vpassword));
        
        String vtpl = dataModel.tpl;
        loginParams.add(new BasicNameValuePair("tpl", vtpl));
        
        String vusername = dataModel.username;
        loginParams.add(new BasicNameValuePair("username", vusername));
        
        String vvcodestr = dataModel.vcodeStr;
        loginParams.add(new BasicNameValuePair("vcodestr", vvcodestr));
        
        String vverifycode = dataModel.verifyCode;
        loginParams.add(new BasicNameValuePair("verifycode", vverifycode));
        
        // The signed string lists the sent fields in key order and ends with sign_key, which is
        // not sent itself. For example, appid "1" and cert_id "2" start it as
        // "appid=1&cert_id=2&clientid=...". A null field appears there as the text "null".
        String sig = "appid=" + vappid + "&cert_id=" + vcert_id + "&clientid="
            + vclientid + "&clientip=" + vclientip + "&crypttype="
            + vcrypttype + "&isphone=" + visphone + "&login_type="
            + vlogin_type + "&password=" + vpassword + "&tpl=" + vtpl
            + "&username=" + vusername + "&vcodestr=" + vvcodestr
            + "&verifycode=" + vverifycode + "&sign_key="
            + dataModel.signKey;
        
        // The hash is stored in dataModel.sig, overwriting any value from an earlier build, and is
        // then sent as the sig pair.
        dataModel.sig = CgiCacheNode.computeMd5(sig);
        
        loginParams.add(new BasicNameValuePair("sig", dataModel.sig));
        // from and version are added after sig is computed, so they are not covered by the
        // signature.
        loginParams.add(new BasicNameValuePair("from", "android"));
        loginParams.add(new BasicNameValuePair("version", "18"));
        
        return loginParams;
    }
    
    /**
     * Builds a form-encoded POST. An unsupported encoding name is turned into an unchecked
     * IllegalArgumentException.
     */
    private static HttpPost createPost(String serverUrl, String encoding, List<NameValuePair> inputParams) {
        HttpPost httpPost = new HttpPost(serverUrl);
        
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(inputParams, encoding));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unable to encode http parameters.");
        }
        return httpPost;
    }
    
    /**
     * 缓存请求结果
     * 
     * @param context 上下文
     * @param cache 缓存的数据
     */
    private static void cacheResponse(Context context, String cache) {
        // Appends the body and a newline to the app-private file cache.xml, so the file grows with
        // every reply. Write and close failures are swallowed, so caching never changes the
        // request result.
        FileOutputStream fos = null;
        try {
            // MODE_APPEND keeps the earlier contents; without it, each reply would replace the
            // previous one.
            fos = context.openFileOutput("cache.xml", Context.MODE_APPEND);
            fos.write(cache.getBytes());
            fos.write("\n".getBytes());
        } catch (IOException e) {
            // pass
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // pass
                }
            }
        }
    }
    
    private LoginHelper.LoginResponse parseLoginResponse(String xml) {
        // The reply is parsed as JSON by Gson. A syntax error propagates as JsonSyntaxException to
        // requestLogin or requestLoginPhone, which map it to the default error.
        Gson gson = new Gson();
        LoginHelper.LoginResponse resp = gson.fromJson(xml, LoginHelper.LoginResponse.class);
        return resp;
    }
    
    /**
     * 构建请求的参数
     * 
     * @param dataModel 包含请求参数的数据集
     * @return 请求参数的列表
     */
    private ArrayList<NameValuePair> buildLogoutParams(DataModel dataModel) {
        // bdstoken is CgiCacheNode.computeMd5 of bduss followed by LoginConstants.AUTH_TOKEN_SEED.
        ArrayList<NameValuePair> logoutParams = new ArrayList<NameValuePair>();
        
        String vbdstoken = CgiCacheNode.computeMd5(dataModel.bduss + LoginConstants.AUTH_TOKEN_SEED);
        logoutParams.add(new BasicNameValuePair("appid", dataModel.appId));
        String vappid = dataModel.appId;
        
        logoutParams.add(new BasicNameValuePair("bdstoken", vbdstoken));
        
        String vbduss = dataModel.bduss;
        logoutParams.add(new BasicNameValuePair("bduss", vbduss));
        
        String vptoken = dataModel.ptoken;
        logoutParams.add(new BasicNameValuePair("ptoken", vptoken));
        
        String vstoken = dataModel.stoken;
        logoutParams.add(new BasicNameValuePair("stoken", vstoken));
        
        String vtpl = dataModel.tpl;
        logoutParams.add(new BasicNameValuePair("tpl", vtpl));
        
        // Unlike the login and register parameters, sign_key is sent here as a form pair as well
        // as ending the signed string.
        logoutParams.add(new BasicNameValuePair("sign_key", dataModel.signKey));
        
        // Signed order: appid, bdstoken, bduss, ptoken, stoken, tpl, then sign_key. This matches
        // the order in which the pairs were added.
        String sig = "appid=" + vappid + "&bdstoken=" + vbdstoken + "&bduss="
            + vbduss + "&ptoken=" + vptoken + "&stoken=" + vstoken + "&tpl="
            + vtpl + "&sign_key=" + dataModel.signKey;
        // Overwrites dataModel.sig, which the caller's DataModel therefore holds after this build.
        dataModel.sig = CgiCacheNode.computeMd5(sig);
        
        logoutParams.add(new BasicNameValuePair("sig", dataModel.sig));
        
        return logoutParams;
    }
    
    private LoginHelper.LogoutResponse parseLogoutResponse(String xml)
            throws JsonSyntaxException, IOException {
        Gson gson = new Gson();
        LoginHelper.LogoutResponse resp = gson.fromJson(xml, LoginHelper.LogoutResponse.class);
        return resp;
    }
    
    /**
     * 构建请求的参数
     * 
     * @param dataModel 包含请求参数的数据集
     * @return 请求参数的列表
     */
    private ArrayList<NameValuePair> buildRegisterParams(DataModel dataModel) {
        // Same signing scheme as login, except that sex replaces isphone and login_type, and no
        // from or version pairs are added.
        ArrayList<NameValuePair> registerParams = new ArrayList<NameValuePair>();
        registerParams.add(new BasicNameValuePair("appid", dataModel.appId));
        String vappid = dataModel.appId;
        
        String vcert_id = dataModel.certId;
        registerParams.add(new BasicNameValuePair("cert_id", vcert_id));
        
        String vclientid = dataModel.clientId;
        registerParams.add(new BasicNameValuePair("clientid", vclientid));
        
        String vclientip = dataModel.clientIp;
        registerParams.add(new BasicNameValuePair("clientip", vclientip));
        
        String vcrypttype = dataModel.cryptType;
        registerParams.add(new BasicNameValuePair("crypttype", vcrypttype));
        
        String vpassword = dataModel.password;
        registerParams.add(new BasicNameValuePair("password", vpassword));
        
        String vsex = dataModel.sex;
        registerParams.add(new BasicNameValuePair("sex", vsex));
        
        String vtpl = dataModel.tpl;
        registerParams.add(new BasicNameValuePair("tpl", vtpl));
        
        String vusername = dataModel.username;
        registerParams.add(new BasicNameValuePair("username", vusername));
        
        String vvcodestr = dataModel.vcodeStr;
        registerParams.add(new BasicNameValuePair("vcodestr", vvcodestr));
        
        String vverifycode = dataModel.verifyCode;
        registerParams.add(new BasicNameValuePair("verifycode", vverifycode));
        
        // Null fields appear as "null" in this signed string, while the form pair carries the null
        // value itself.
        String sig = "appid=" + vappid + "&cert_id=" + vcert_id + "&clientid="
            + vclientid + "&clientip=" + vclientip + "&crypttype="
            + vcrypttype + "&password=" + vpassword + "&sex=" + vsex + "&tpl="
            + vtpl + "&username=" + vusername + "&vcodestr=" + vvcodestr
            + "&verifycode=" + vverifycode + "&sign_key="
            + dataModel.signKey;
        
        dataModel.sig = CgiCacheNode.computeMd5(sig);
        
        registerParams.add(new BasicNameValuePair("sig", dataModel.sig));
        
        return registerParams;
    }
    
    private LoginHelper.RegisterResponse parseRegisterResponse(String xml)
            throws JsonSyntaxException, IOException {
        Gson gson = new Gson();
        LoginHelper.RegisterResponse resp = gson.fromJson(xml, LoginHelper.RegisterResponse.class);
        return resp;
    }
    
    /**
     * True when any pair named exactly "verifycode" has a non-empty value. A null or "" value
     * counts as absent.
     */
    private static final boolean hasVerifyCode(ArrayList<NameValuePair> params) {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getName().equals("verifycode")) {
                if (!TextUtils.isEmpty(params.get(i).getValue())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the value of the last pair named key whose value is non-empty. It returns "" if
     * there is no such pair or if key is empty. For example, pairs a=1, a="", a=3 give "3", and
     * a=1, a="" give "1".
     */
    private static final String getParamValue(ArrayList<NameValuePair> params, String key) {
        String version = "";
        if (!TextUtils.isEmpty(key)) {
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i).getName().equals(key)) {
                    if (params.get(i).getValue() != null
                            && !params.get(i).getValue().equals("")) {
                        version = params.get(i).getValue();
                    }
                }
            }
        }
        return version;
    }
    
    /**
     * Posts what and obj to the handler's thread, so the receiver handles the result there rather
     * than on this worker thread. handler must still be non-null.
     */
    private void sendResult(int what, Object obj) {
        Message msg = handler.obtainMessage(what);
        msg.obj = obj;
        handler.sendMessage(msg);
    }
    
    /**
     * Keeps the pairs whose value is non-null, in their original order; a pair with an
     * empty-string value is kept.
     */
    private static List<NameValuePair> filterNonNull(NameValuePair[] arr) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < arr.length; i++) {
            NameValuePair param = arr[i];
            if (param.getValue() != null) {
                list.add(param);
            }
        }
        return list;
    }
    
    /**
     * Sets 30-second connect and read timeouts, an 8192-byte socket buffer and a UTF-8 content
     * charset. Expect: 100-continue is turned off, so the form body is sent together with the
     * headers.
     */
    private static HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();
        
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        
        return params;
    }
    
    @Override
    public void run() {
        // Each action block posts one message with its result, possibly null. The success and
        // failure branches post the same message code, so the receiver must inspect mResponseNo
        // itself.
        if (!cancelled) {
            if (httpClient == null) {
                httpClient = createHttpClient(context);
            }
          if (actionType == ACTION_LOGIN) { // 用户名密码登录
                LoginHelper.LoginResponse response = requestLogin(
                    buildLoginParams(dataModel));
                if (response != null && response.mResponseNo == LoginConstants.LOGIN_SUCCESS) {
                    sendResult(LoginConstants.MSG_LOGIN, response);
                } else {
                    sendResult(LoginConstants.MSG_LOGIN, response);
                }
            }

            if (actionType == ACTION_LOGIN_PHONE) { // 手机登录
                LoginHelper.LoginResponse response = requestLoginPhone(
                    buildLoginParams(dataModel));
                if (response != null && response.mResponseNo == LoginConstants.LOGIN_SUCCESS) {
                    sendResult(LoginConstants.MSG_LOGIN, response);
                } else {
                    sendResult(LoginConstants.MSG_LOGIN, response);
                }
            }

            if (actionType == ACTION_LOGOUT) { // 登出
                LoginHelper.LogoutResponse response = requestLogout(
                    buildLogoutParams(dataModel));
                if (response != null && response.mResponseNo == LoginConstants.LOGIN_SUCCESS) {
                    sendResult(LoginConstants.MSG_LOGOUT, response);
                } else {
                    sendResult(LoginConstants.MSG_LOGOUT, response);
                }
            }

            if (actionType == ACTION_ACTIVE) { // 激活
                LoginHelper.ActiveResponse response = requestActive(
                        buildActiveParams(dataModel));
                if (response != null && response.mResponseNo == LoginConstants.ACTIVATE_OK) {
                    sendResult(LoginConstants.MSG_ACTIVATE, response);
                } else {
                    sendResult(LoginConstants.MSG_ACTIVATE, response);
                }
            }

            if (actionType == ACTION_REGISTER) { // 注册
                LoginHelper.RegisterResponse response = requestRegister(buildRegisterParams(dataModel));
                // A registration reported as successful but carrying no mBduss is downgraded to
                // REGISTER_DEFAULT_ERROR before it is sent.
                if (response != null && response.mResponseNo == LoginConstants.REGISTER_SUCCESS) {
                    if (TextUtils.isEmpty(response.mBduss)) {
                        response.mResponseNo = LoginConstants.REGISTER_DEFAULT_ERROR;
                        sendResult(LoginConstants.MSG_REGISTER, response);
                    } else {
                        sendResult(LoginConstants.MSG_REGISTER, response);
                    }
                } else {
                    sendResult(LoginConstants.MSG_REGISTER, response);
                }
            }
        } else {
            // When the thread is cancelled before it starts, no request is made and no message is
            // posted.
            clearHandler();
            return;
        }
    }
}
