/*
 * Splits the query part of an action uri into a key-to-value map.
 */
package com.britenia.zanplayer.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ActionParserUtils {

    /** Query parameters of a uri ("scheme://action?a=1&b=2"), URL-decoded; empty when it has none. */
    public static Map<String, String> parseParams(String uri) {
        Map<String, String> params = new HashMap<>();
        int q = uri == null ? -1 : uri.indexOf('?');
        if (q < 0) {
            return params;
        }
        // Everything after the first '?' is split on '&'. Empty pairs are skipped and a pair
        // without '=' gets an empty value, so "a=1&&b" gives a="1" and b="". A duplicate key keeps
        // its last value.
        for (String pair : uri.substring(q + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(key, value);
            }
        }
        return params;
    }
}
