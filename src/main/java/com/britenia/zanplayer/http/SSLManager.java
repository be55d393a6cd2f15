/*
 * Builds one TLS socket factory and its trust manager from the platform's default certificate
 * store, once per process on the first getInstance. Callers pass these, with OkHttp's host name
 * verifier, into their HTTP clients.
 */
package com.britenia.zanplayer.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * TLS settings shared by the Retrofit clients: the platform's trusted certificates and the
 * standard host name check.
 */
public final class SSLManager {

    private static SSLManager instance;

    private final SSLSocketFactory sslSocketFactory;
    private final TrustManager trustManager;

    private SSLManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default certificate store.
            factory.init((KeyStore) null);
            // Only the first manager is kept. The same object goes to the SSLContext and to
            // getTrustManager, so the two match.
            trustManager = factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            sslSocketFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A setup failure becomes an unchecked exception out of getInstance. instance stays
            // null, so a later call tries again.
            throw new IllegalStateException(e);
        }
    }

    public static synchronized SSLManager getInstance() {
        if (instance == null) {
            instance = new SSLManager();
        }
        return instance;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public TrustManager getTrustManager() {
        return trustManager;
    }

    public HostnameVerifier getHostnameVerifier() {
        return OkHostnameVerifier.INSTANCE;
    }
}
