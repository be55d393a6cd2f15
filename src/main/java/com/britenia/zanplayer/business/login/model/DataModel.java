/*
 * Plain holder of string parameters with no behaviour. Every field is public and stays null until
 * a caller sets it, so a request carries only the fields filled in for it.
 */
package com.britenia.zanplayer.business.login.model;

/**
 * 登录、登出、注册、激活请求的参数集，由 LoginHelper 填写，DataGetter 组成表单
 */
public class DataModel {
    public String username;
    public String password;
    public String verifyCode;
    public String vcodeStr;
    public String requestType;
    public String userToken;
    public String appPrefix;
    public String clientType;
    public String authTokenSeed;
    public String format;
    public String deviceId;
    public String userId;
    public String flag;
    public String mode;
    public String bduss;
    public String ptoken;
    public String stoken;
    public String unick;
    public String sex;
    public String appId;
    public String certId;
    public String clientId;
    public String clientIp;
    public String cryptType;
    public String isPhone;
    public String loginType;
    public String tpl;
    public String signKey;
    public String sig;
}
