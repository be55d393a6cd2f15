package com.britenia.zanplayer.api.model.pay;

/**
 * Reply of GET /wxPay/appPay (PayApi.createWxAppPay). No caller reads a member.
 */
public class PayResponseWrapper {
}
