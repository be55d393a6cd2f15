/*
 * Holds the login module's shared constants and turns server error numbers into local result codes
 * and user-facing messages for activation, login, logout and registration. Each mapXErrorNo method
 * takes the raw error string from a response and returns a code in that flow's own range: 100s for
 * register, 200s for activate, 300s for login and 400s for logout. A negative number in that
 * string is passed through unchanged, so the activate, logout and register message methods can
 * describe it through getCommonErrorString. The getXUrl methods read Urls.apiHost at each call and
 * build endpoint addresses through buildUrl and normalizeHost. Many public static fields are
 * non-final, so any caller can reassign them at runtime.
 */
package com.britenia.zanplayer.business.login.model;

import android.text.TextUtils;

import com.britenia.zanplayer.api.Urls;

public class LoginConstants {
    public static final boolean DEBUG_ENABLED = false;
    public static final int CLIENT_ONE = 1;
    public static final int SUCCESS_CODE = 200;
    /**
     * Codes -1 to -6 are shared by all flows: every mapXErrorNo returns a negative parsed value as
     * is, and getCommonErrorString has a message for each of these six.
     */
    public static final int ERROR_PARAM_INVALID = -1;
    public static final int ERROR_SIGNATURE = -2;
    public static final int ERROR_TPL_APPID_NOT_FOUND = -3;
    public static final int ERROR_IP_UNAUTHORIZED = -4;
    public static final int ERROR_CERT_EXPIRED = -5;
    public static final int ERROR_CERT_ID_NOT_FOUND = -6;

    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_THREE = 3;
    public static final int STATE_FOUR = 4;
    public static String AUTH_TOKEN_SEED = "YOUR_APP_SECRET";
    public static final int LOGIN_MODE_ZERO = 0;
    public static final int LOGIN_MODE_ONE_ALT = 1;
    public static final int LOGIN_MODE_TWO_ALT = 2;
    public static final int LOGIN_MODE_THREE = 3;
    public static final int LOGIN_MODE_FIVE = 5;
    public static final int LOGIN_MODE_SIX = 6;
    public static final int LOGIN_MODE_SEVEN = 7;
    public static final int LOGIN_MODE_EIGHT = 8;
    public static final int LOGIN_MODE_ONE = 1;
    public static final int LOGIN_MODE_TWO = 2;
    public static String PLATFORM_ID = "3";
    public static final String PROXY_HOST = "10.0.0.172";
    /**
     * USER_NAME, USER_ID and USER_TOKEN start empty and are non-final statics, so they act as
     * process-wide state that other classes can overwrite.
     */
    public static String USER_NAME = "";
    public static String USER_ID = "";
    public static String USER_TOKEN = "";
    public static String CLIENT_TYPE = "1";
    // -------------------- 数据格式 --------------------
    public static String FORMAT_JSON = "json";
    public static String FORMAT_XML = "xml";
    /**
     * 30 * 1000 = 30000 milliseconds, that is 30 seconds.
     */
    public static final int TIMEOUT_MS = 30 * 1000;
    public static final int OPTION_INDEX_ZERO = 0;
    public static final int OPTION_INDEX_ONE = 1;
    public static final int OPTION_INDEX_TWO = 2;
    public static final int OPTION_INDEX_THREE = 3;
    public static final int OPTION_INDEX_FOUR = 4;
    public static final int OPTION_INDEX_FIVE = 5;
    public static final int OPTION_INDEX_SIX = 6;
    /**
     * The MSG_* and OPTION_INDEX_* values together cover 0 through 13 with no value repeated, so
     * the two groups can share one value space.
     */
    public static final int MSG_REGISTER = 7;
    public static final int OPTION_INDEX_EIGHT = 8;
    public static final int MSG_ACTIVATE = 9;
    public static final int OPTION_INDEX_TEN = 10;
    public static final int MSG_LOGIN = 11;
    public static final int OPTION_INDEX_TWELVE = 12;
    public static final int MSG_LOGOUT = 13;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_THREE = 3;
    public static final int LOGIN_MODE_ONE_OTHER = 1;

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    // -------------------- 常量定义 --------------------
    public static String SIGN_KEY = "YOUR_SIGN_KEY";
    public static String USS_SUFFIX = "YOUR_USS_SUFFIX";
    public static String APP_PREFIX = "ting";

    /*激活  --------------------------------------------- start*/
    public static final int ACTIVATE_OK = 200;
    public static final int ACTIVATE_SUCCESS_CODE = 22000;		//接口成功标识
    public static final int ACTIVATE_FAILED = 201;	//激活失败的默认一般错误码
    public static final int NICKNAME_TOO_LONG = 202;			//昵称过长
    /*激活  --------------------------------------------- end*/

    /*一键登录  --------------------------------------------- start*/
    public static final int LOGIN_SUCCESS = 300;
    public static final int LOGIN_DEFAULT_ERROR = 301;			//登录失败
    public static final int LOGIN_CAPTCHA_REQUIRED = 302;			//请输入验证码
    public static final int LOGIN_CAPTCHA_MISMATCH = 303;			//验证码错误
    public static final int LOGIN_CREDENTIALS_WRONG = 304;			//账号名或密码错误
    public static final int LOGIN_ACCOUNT_NOT_EXIST = 305;			//账号不存在
    public static final int LOGIN_PASSWORD_WRONG = 306;			//密码错误
    public static final int LOGIN_FORBIDDEN = 307;			//禁止登录
    /*一键登录  --------------------------------------------- end*/

    /*退出  --------------------------------------------- start*/
    public static final int LOGOUT_DEFAULT_ERROR = 401;			//登出失败
    public static final int LOGOUT_SUCCESS = 400;			//登出成功
    public static final int LOGOUT_NOT_LOGGED_IN = 402;			//用户未登录
    public static final int LOGOUT_BDSTOKEN_INVALID = 403;			//bdstoken校验失败
    public static final int LOGOUT_PTOKEN_INVALID = 404;			//ptoken无效
    /*退出  --------------------------------------------- end*/

    /*注册  --------------------------------------------- start*/
    public static final int REGISTER_SUCCESS = 100;			//注册成功
    public static final int REGISTER_DEFAULT_ERROR = 101;			//注册失败
    public static final int REGISTER_USERNAME_REQUIRED = 103;			//请填写用户名
    public static final int REGISTER_USERNAME_TOO_LONG = 104;			//用户名长度不合法
    public static final int REGISTER_USERNAME_CHARSET = 105;			//用户名字符集不合法
    public static final int REGISTER_DATA_FORMAT_ERROR = 106;			//注册时数据错误
    public static final int REGISTER_USERNAME_TAKEN = 107;			//用户名已被注册
    public static final int REGISTER_USERNAME_UNAVAILABLE = 108;			//用户名不可用
    public static final int REGISTER_UNKNOWN_ERROR = 109;			//注册时未知错误
    public static final int REGISTER_PASSWORD_REQUIRED = 110;			//请填写密码
    public static final int REGISTER_PASSWORD_LENGTH = 111;			//密码长度不合法
    public static final int REGISTER_PASSWORD_CHARSET = 112;			//密码字符集不合法
    public static final int REGISTER_PASSWORD_TOO_SIMPLE = 113;			//密码太简单
    public static final int REGISTER_CAPTCHA_REQUIRED = 114;			//请输入验证码
    public static final int REGISTER_CAPTCHA_FORMAT = 115;			//验证码格式出错
    public static final int REGISTER_CAPTCHA_WRONG = 116;			//验证码错误
    public static final int REGISTER_AUTO_LOGIN_ERROR = 117;			//自动登录错误


    /*拼接接口URL*/
    private static String buildUrl(String scheme, String path){
        return scheme + normalizeHost(Urls.apiHost) + "/" + path + "?f=json";
    }

    /*获取激活错误码*/
    public static int mapActivateErrorNo(String errorNo){
        // Null or empty input skips every check and returns this default.
        int result = ACTIVATE_FAILED;

        if(!TextUtils.isEmpty(errorNo)){

            // The checks run in turn and each may overwrite result; the literals differ, so at
            // most one matches, and any other non-empty string ends as ACTIVATE_FAILED through the
            // else branch. For example, "22000" gives ACTIVATE_OK (200) and "22006" gives
            // NICKNAME_TOO_LONG (202).
            if(errorNo.equals("22006")){
                result = NICKNAME_TOO_LONG;
            }else{
                result = ACTIVATE_FAILED;
            }

            if(errorNo.equals("22001")){
                result = ACTIVATE_FAILED;
            }

            if(errorNo.equals("22000")){
                result = ACTIVATE_OK;
            }

            // This runs last, so a negative number wins over the mapping above: "-4" becomes -4.
            // Non-numeric text parses to 0 and leaves result as it was.
            int code = parseErrorCode(errorNo);

            if(code < 0){
                result = code;
            }
        }

        return result;
    }

    /*激活接口错误码字符串*/
    public static String getActivateErrorString(int errorNo){
        // The flow's own switch runs first and the common lookup second, so a shared negative code
        // replaces the generic failure text. For example, -2 falls to default and then takes the
        // signature-error message from getCommonErrorString.
        String result = "激活失败";

//        首先判断自己接口的错误码
        switch(errorNo){
            case ACTIVATE_OK:
                result = "激活成功";
                break;
            case NICKNAME_TOO_LONG:
                result = "昵称过长，不能超过12个字或者24个字节";
                break;
            case ACTIVATE_FAILED:
                result = "激活失败";
                break;
            default:
                result = "激活失败";
        }

//        再判断公共的一些错误码
        String moreString = getCommonErrorString(errorNo);

        // getCommonErrorString returns an empty string for any code outside -1 to -6, so only
        // those six codes replace the flow message.
        if(!TextUtils.isEmpty(moreString)){
            result = moreString;
        }
        return result;
    }

    /*获取激活URL*/
    public static String getActivateUrl(){

        // Every getXUrl method passes HTTPS_PREFIX, so all five endpoints are built with the https
        // scheme and "?f=json" appended.
        String url = buildUrl(HTTPS_PREFIX, "user/activate");

        return url;
    }

    /*获取手机一键登录URL*/
    public static String getLoginPhoneUrl(){

        String url = buildUrl(HTTPS_PREFIX, "user/loginphone");

        return url;
    }

    /*获取一键登录URL*/
    public static String getLoginUrl(){

        String url = buildUrl(HTTPS_PREFIX, "user/login");

        return url;
    }

    /*获取退出URL*/
    public static String getLogoutUrl(){

        String url = buildUrl(HTTPS_PREFIX, "user/logout");

        return url;
    }

    /*获取注册URL*/
    public static String getRegisterUrl(){

        String url = buildUrl(HTTPS_PREFIX, "user/reg");

        return url;
    }

    /*获取一键登录错误码*/
    public static int mapLoginErrorNo(String errorNo) {
        // The checks run as independent ifs on distinct literals, so at most one applies. For
        // example, "257" gives LOGIN_CAPTCHA_REQUIRED (302), "0" gives LOGIN_SUCCESS (300), and
        // any unlisted non-empty string keeps LOGIN_DEFAULT_ERROR (301).
        int result = LOGIN_DEFAULT_ERROR;

        if(!TextUtils.isEmpty(errorNo)){
            if(errorNo.equals("257")){
                result = LOGIN_CAPTCHA_REQUIRED;
            }

            if(errorNo.equals("16")){
                result = LOGIN_FORBIDDEN;
            }

            if(errorNo.equals("6")){
                result = LOGIN_CAPTCHA_MISMATCH;
            }

            if(errorNo.equals("4")){
                result = LOGIN_PASSWORD_WRONG;
            }

            if(errorNo.equals("2")){
                result = LOGIN_ACCOUNT_NOT_EXIST;
            }

            if(errorNo.equals("1")){
                result = LOGIN_CREDENTIALS_WRONG;
            }

            if(errorNo.equals("0")){
                result = LOGIN_SUCCESS;
            }

            // As in the other mappers, a negative parsed value replaces the mapped code.
            // Non-numeric or positive text has no effect here.
            int code = parseErrorCode(errorNo);

            if(code < 0){
                result = code;
            }
        }


        return result;
    }

    /*获取登录错误码字符串*/
    public static String getAccountLoginErrorString(int errorNo){
        // This method does not consult getCommonErrorString, so a negative code from
        // mapLoginErrorNo falls to default and shows the same network-failure text as
        // LOGIN_DEFAULT_ERROR.
        String result = "";

        switch(errorNo){
            case LOGIN_SUCCESS:
                result = "登录已成功";
                break;
            case LOGIN_DEFAULT_ERROR:
                result = "网络连接错误，登录失败，请切换网络重试";
                break;
            case LOGIN_CAPTCHA_REQUIRED:
                result = "请输入验证码";
                break;
            case LOGIN_CAPTCHA_MISMATCH:
                result = "验证码不匹配，请重新输入验证码";
                break;
            case LOGIN_CREDENTIALS_WRONG:
                result = "账号密码错误，请重试";
                break;
            case LOGIN_ACCOUNT_NOT_EXIST:
                result = "账号不存在";
                break;
            case LOGIN_PASSWORD_WRONG:
                result = "登录密码错误";
                break;
            case LOGIN_FORBIDDEN:
                result = "对不起，您现在无法登录";
                break;
            default:
                result = "网络连接错误，登录失败，请切换网络重试";
        }
        return result;
    }

    /*获取手机一键登录错误码字符串*/
    public static String getPhoneLoginErrorString(int errorNo){
        // Takes the same codes as getAccountLoginErrorString but words them for a phone login:
        // LOGIN_CREDENTIALS_WRONG and LOGIN_PASSWORD_WRONG report a wrong verification code, and
        // LOGIN_ACCOUNT_NOT_EXIST reports that the phone number is not registered. Negative codes
        // again reach default.
        String result = "";

        switch(errorNo){
            case LOGIN_SUCCESS:
                result = "登录已成功";
                break;
            case LOGIN_DEFAULT_ERROR:
                result = "网络连接错误，登录失败，请切换网络重试";
                break;
            case LOGIN_CAPTCHA_REQUIRED:
                result = "请输入验证码";
                break;
            case LOGIN_CAPTCHA_MISMATCH:
                result = "验证码不匹配，请重新输入验证码";
                break;
            case LOGIN_CREDENTIALS_WRONG:
                result = "验证码错误，请重试";
                break;
            case LOGIN_ACCOUNT_NOT_EXIST:
                result = "手机号码尚未注册";
                break;
            case LOGIN_PASSWORD_WRONG:
                result = "验证码错误";
                break;
            case LOGIN_FORBIDDEN:
                result = "对不起，您现在无法登录";
                break;
            default:
                result = "网络连接错误，登录失败，请切换网络重试";
        }
        return result;
    }

    /*获取登出错误码*/
    public static int mapLogoutErrorNo(String errorNo) {
        int result = LOGOUT_DEFAULT_ERROR;

        // This does the same test as TextUtils.isEmpty and returns before any logging. It also
        // keeps null away from the String switch below, which would throw NullPointerException on
        // null.
        if(errorNo == null || errorNo.length() == 0){
            return result;
        }else{
            // The String switch compares with equals; for example, "3" gives LOGOUT_PTOKEN_INVALID
            // (404). The empty default leaves LOGOUT_DEFAULT_ERROR (401) for unlisted strings.
            switch(errorNo){
                case "0":
                    result = LOGOUT_SUCCESS;
                    break;
                case "3":
                    result = LOGOUT_PTOKEN_INVALID;
                    break;
                case "2":
                    result = LOGOUT_BDSTOKEN_INVALID;
                    break;
                case "1":
                    result = LOGOUT_NOT_LOGGED_IN;
                    break;
                default:


            }

            int code = parseErrorCode(errorNo);

            if(code < 0){
                result = code;
            }

            // logDebug has an empty body, so this call has no visible effect.
            logDebug("+++getLogoutErrorNo,errorNo:" + errorNo + ",result:" + result);
            return result;
        }
    }

    /*获取登出错误码字符串*/
    public static String getLogoutErrorString(int errorNo){
        // Starts from the generic logout-failure text, which the empty default branch keeps for
        // unknown codes.
        String result = "登出失败";

//        首先判断自己接口的错误码
        switch(errorNo){
            case LOGOUT_SUCCESS:
                result = "登出成功";
                break;
            case LOGOUT_PTOKEN_INVALID:
                result = "ptoken无效";
                break;
            case LOGOUT_BDSTOKEN_INVALID:
                result = "bdstoken校验失败";
                break;
            case LOGOUT_NOT_LOGGED_IN:
                result = "用户未登录";
                break;
            case LOGOUT_DEFAULT_ERROR:
                result = "登出失败";
                break;
            default:
        }

//        再判断公共的一些错误码
        String moreString = getCommonErrorString(errorNo);

        // The empty branch keeps the switch's message. Only a non-empty common message, that is a
        // code from -1 to -6, replaces it.
        if(moreString == null || moreString.length() == 0){

        }else{
            result = moreString;
        }
        logDebug("+++getLogoutErrorString,errorNo:" + errorNo + ",result:" + result);

        return result;
    }

    /*获取注册错误码*/
    public static int mapRegisterErrorNo(String errorNo) {
        // Each literal maps to its own constant through independent ifs. For example, "14" gives
        // REGISTER_USERNAME_TAKEN (107), and "16" gives REGISTER_UNKNOWN_ERROR (109) here while
        // "16" gives LOGIN_FORBIDDEN in mapLoginErrorNo, so a raw number only has meaning within
        // its own flow.
        int result = REGISTER_DEFAULT_ERROR;

        if(!TextUtils.isEmpty(errorNo)){
            if(errorNo.equals("46")){
                result = REGISTER_AUTO_LOGIN_ERROR;
            }

            if(errorNo.equals("42")){
                result = REGISTER_CAPTCHA_WRONG;
            }

            if(errorNo.equals("41")){
                result = REGISTER_CAPTCHA_FORMAT;
            }

            if(errorNo.equals("40")){
                result = REGISTER_CAPTCHA_REQUIRED;
            }

            if(errorNo.equals("24")){
                result = REGISTER_PASSWORD_TOO_SIMPLE;
            }

            if(errorNo.equals("23")){
                result = REGISTER_PASSWORD_CHARSET;
            }

            if(errorNo.equals("21")){
                result = REGISTER_PASSWORD_LENGTH;
            }

            if(errorNo.equals("20")){
                result = REGISTER_PASSWORD_REQUIRED;
            }

            if(errorNo.equals("16")){
                result = REGISTER_UNKNOWN_ERROR;
            }

            if(errorNo.equals("14")){
                result = REGISTER_USERNAME_TAKEN;
            }

            if(errorNo.equals("13")){
                result = REGISTER_DATA_FORMAT_ERROR;
            }

            if(errorNo.equals("12")){
                result = REGISTER_USERNAME_CHARSET;
            }

            if(errorNo.equals("11")){
                result = REGISTER_USERNAME_TOO_LONG;
            }

            if(errorNo.equals("15")){
                result = REGISTER_USERNAME_UNAVAILABLE;
            }

            if(errorNo.equals("10")){
                result = REGISTER_USERNAME_REQUIRED;
            }

            if(errorNo.equals("0")){
                result = REGISTER_SUCCESS;
            }

            int code = parseErrorCode(errorNo);

            if(code < 0){
                result = code;
            }
            // This log call sits inside the non-empty branch, so null or empty input returns
            // REGISTER_DEFAULT_ERROR without reaching it.
            logDebug("+++getRegisterErrorNo,errorNo:" + errorNo + ",result:" + result);
        }


        return result;
    }

    /*获取注册错误码字符串*/
    public static String getRegisterErrorString(int errorNo){
        // Unknown positive codes keep this default text because the default branch is empty.
        // Negative codes from -1 to -6 are replaced afterwards by the common message.
        String result = "注册失败";

//        首先判断自己接口的错误码

        switch(errorNo){
            case REGISTER_SUCCESS:
                result = "注册成功";
                break;
            case REGISTER_AUTO_LOGIN_ERROR:
                result = "自动登录错误";
                break;
            case REGISTER_CAPTCHA_WRONG:
                result = "验证码错误";
                break;
            case REGISTER_CAPTCHA_FORMAT:
                result = "验证码格式错误";
                break;
            case REGISTER_CAPTCHA_REQUIRED:
                result = "请输入验证码";
                break;
            case REGISTER_PASSWORD_TOO_SIMPLE:
                result = "您的密码结构太过简单，请更换更复杂的密码，否则无法注册成功";
                break;
            case REGISTER_PASSWORD_CHARSET:
                result = "密码仅可由数字，字母和下划线组成";
                break;
            case REGISTER_PASSWORD_LENGTH:
                result = "密码最少6个字符，最长不得超过14个字符";
                break;
            case REGISTER_PASSWORD_REQUIRED:
                result = "请填写密码";
                break;
            case REGISTER_UNKNOWN_ERROR:
                result = "注册时发生未知错误";
                break;
            case REGISTER_USERNAME_TAKEN:
                result = "此用户名已被注册，请另换一个";
                break;
            case REGISTER_DATA_FORMAT_ERROR:
                result = "注册数据格式错误";
                break;
            case REGISTER_USERNAME_CHARSET:
                result = "用户名仅可使用汉字、数字、字母和下划线";
                break;
            case REGISTER_USERNAME_TOO_LONG:
                result = "用户名最长不得超过7个汉字，或14个字节(数字，字母和下划线)";
                break;
            case REGISTER_USERNAME_REQUIRED:
                result = "请填写用户名";
                break;
            case REGISTER_USERNAME_UNAVAILABLE:
                result = "此用户名不可使用";
                break;
            case REGISTER_DEFAULT_ERROR:
                result = "注册失败";

                break;
            default:
        }

//        再判断公共的一些错误码
        String moreString = getCommonErrorString(errorNo);

        // An empty result from getCommonErrorString keeps the switch message; otherwise the common
        // text wins.
        if(TextUtils.isEmpty(moreString)){

        }else{
            result = moreString;
        }
        logDebug("+++getRegisterErrorString,errorNo:" + errorNo + ",result:" + result);

        return result;
    }

    /*解析错误码*/
    public static int parseErrorCode(String code) {
        // Any exception, including NumberFormatException for null, padded (" 5") or non-numeric
        // input, leaves 0. Callers act only on values below 0, so a failed parse and "0" both
        // leave their mapping unchanged.
        int codeInt = 0;

        try{
            codeInt = Integer.parseInt(code);
        }catch(Exception e){
        }

        return codeInt;
    }

    /**
     * Covers only the six shared codes from -1 to -6 and returns an empty string otherwise.
     * Callers test for emptiness to decide whether to replace their own flow message.
     */
    public static String getCommonErrorString(int errorNo){

        String result = "";

        switch(errorNo){
            case ERROR_PARAM_INVALID:
                result = "接口参数错误";
                break;
            case ERROR_SIGNATURE:
                result = "签名错误";
                break;
            case ERROR_TPL_APPID_NOT_FOUND:
                result = "未找到的tpl+appid组合";
                break;
            case ERROR_IP_UNAUTHORIZED:
                result = "访问方IP未授权";
                break;
            case ERROR_CERT_EXPIRED:
                result = "证书已失效";
                break;
            case ERROR_CERT_ID_NOT_FOUND:
                result = "指定的cert_id不存在";
                break;
            default:
        }

        return result;
    }

    private static String normalizeHost(String rawHost) {
        if (TextUtils.isEmpty(rawHost)) {
            return "";
        }
        String host = rawHost.trim();
        if (host.startsWith("http://")) {
            host = host.substring("http://".length());
        } else if (host.startsWith("https://")) {
            host = host.substring("https://".length());
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /*调试日志，空实现*/
    private static void logDebug(String... args) {
    }
}
