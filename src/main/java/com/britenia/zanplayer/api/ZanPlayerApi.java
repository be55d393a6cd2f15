/*
 * Declares one Retrofit GET for /version_android.json, emitting an OnlineParameter Observable.
 */
package com.britenia.zanplayer.api;

import com.britenia.zanplayer.model.onlineparam.OnlineParameter;

import io.reactivex.Observable;

import retrofit2.http.GET;

public interface ZanPlayerApi {

    @GET("/version_android.json")
    Observable<OnlineParameter> checkUpdate();

}
