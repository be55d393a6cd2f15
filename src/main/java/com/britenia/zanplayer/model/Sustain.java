/*
 * Builds keys of the form namespace-id-timestamp for the five fixed namespaces.
 */
package com.britenia.zanplayer.model;

import com.britenia.zanplayer.utils.AppUtils;

import java.util.Arrays;
import java.util.Date;

public class Sustain {

    public static final String[] validEntities = { "ar", "al", "so", "vi", "ta" };

    /**
     * For "ar" and 5 the result is "ar-5-" plus a 14-digit yyyyMMddHHmmss stamp; any other
     * namespace, null included, throws.
     */
    public static String buildKey(final String ns, final Integer id) throws IllegalArgumentException {
        if (Arrays.asList(validEntities).contains(ns)) {
            return String.format("%s-%d-%s", ns, id, AppUtils.formatDate(new Date(), "yyyyMMddHHmmss"));
        } else {
            throw new IllegalArgumentException(ns + " is not valid");
        }
    }
}
