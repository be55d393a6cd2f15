package com.britenia.zanplayer.component.protocol;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the Apache HTTP client used for image downloads, with connect and read timeouts.
 */
public final class HttpClientUtils {

    private static final int TIMEOUT_MS = 30 * 1000;

    private HttpClientUtils() {
    }

    public static DefaultHttpClient createHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        return client;
    }
}
