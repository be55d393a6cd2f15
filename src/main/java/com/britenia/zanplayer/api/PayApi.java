/*
 * Declares one Retrofit GET to /wxPay/appPay that sends order key, amount in cents, body and app
 * version as query parameters and emits a PayResponseWrapper Observable.
 */
package com.britenia.zanplayer.api;

import com.britenia.zanplayer.api.model.pay.PayResponseWrapper;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PayApi {

    @GET("/wxPay/appPay")
    Observable<PayResponseWrapper> createWxAppPay(@Query("out_trade_no")String orderKey,
                                                  @Query("total_fee")int cents,
                                                  @Query("body")String body,
                                                  @Query("attach")String appVersion);

}
