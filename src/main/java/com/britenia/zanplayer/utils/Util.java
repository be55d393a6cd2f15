/*
 * Checks a string, after trimming, against an 11-digit pattern whose first digit is 1 and whose
 * second is 3 to 9.
 */
package com.britenia.zanplayer.utils;

import java.util.regex.Pattern;

public class Util {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** Mainland China mobile number: 11 digits starting 13-19. */
    public static boolean isMobileNumber(String number) {
        return number != null && MOBILE.matcher(number.trim()).matches();
    }
}
