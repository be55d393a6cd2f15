/*
 * Builds Retrofit service proxies for three fixed APIs, each backed by an OkHttpClient that uses
 * SSLManager's socket factory, trust manager and hostname verifier. createService picks the host
 * from the requested interface, createRetrofit attaches Gson and RxJava2 adapters to a new client,
 * and createOkHttpClient adds any interceptors as network interceptors.
 */
package com.britenia.zanplayer.http;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.britenia.zanplayer.api.PayApi;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.api.ZanApi;
import com.britenia.zanplayer.api.ZanPlayerApi;

import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ZanRetrofit {

    public static OkHttpClient createOkHttpClient(Interceptor... interceptors) {
        // The trust manager is cast to X509TrustManager, so a different type from SSLManager would
        // throw ClassCastException here.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().sslSocketFactory(SSLManager.getInstance().getSslSocketFactory(),
                (X509TrustManager) SSLManager.getInstance().getTrustManager())
                .hostnameVerifier(SSLManager.getInstance().getHostnameVerifier());

        if (interceptors == null || interceptors.length == 0) {
            return builder.build();
        }

        // Null entries are skipped, so a client with no interceptors results from a null array, an
        // empty array or an array of nulls alike.
        for (Interceptor interceptor : interceptors) {
            if (interceptor != null) {
                builder.addNetworkInterceptor(interceptor);
            }
        }

        return builder.build();
    }

    public static Retrofit createRetrofit(String baseUrl) {
        // Each call builds a new OkHttpClient with no interceptors, so services created separately
        // do not share a client.
        return new Retrofit.Builder().baseUrl(baseUrl).client(createOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
    }

    public static <T> T createService(Class<T> tClass) {
        String url;
        if (tClass == ZanApi.class) {
            url = "https://" + Urls.apiHost + "/";
        } else if (tClass == PayApi.class) {
            url = "https://" + Urls.payHost;
        } else if (tClass == ZanPlayerApi.class) {
            url = "https://" + Urls.ak4Host;
        } else {
            // Any interface other than the three checked above is rejected here.
            throw new IllegalArgumentException("unknown tClass");
        }
        return createRetrofit(url).create(tClass);
    }

}
