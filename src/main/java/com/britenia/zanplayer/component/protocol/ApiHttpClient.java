/*
 * Holds one lazily created HTTP client built by HttpClientUtils and lets callers replace it with a
 * fresh one; both methods lock this object, so they never interleave.
 */
package com.britenia.zanplayer.component.protocol;

import org.apache.http.impl.client.DefaultHttpClient;

public class ApiHttpClient {

    private DefaultHttpClient client;

    public synchronized DefaultHttpClient getClient() {
        if (client == null) {
            client = HttpClientUtils.createHttpClient();
        }
        return client;
    }

    public synchronized void resetClient() {
        if (client != null) {
            try {
                // A failure while shutting down the old connection pool is ignored, so the
                // replacement is still created.
                client.getConnectionManager().shutdown();
            } catch (Throwable tr) {
            }
            client = null;
        }
        client = HttpClientUtils.createHttpClient();
    }
}
