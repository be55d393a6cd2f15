/*
 * Percent-encodes a full URL one character at a time in the given charset.
 */
package com.britenia.zanplayer.utils;

import java.io.UnsupportedEncodingException;

public class URLHelper {
    private static final String UNSAFE = " \"<>\\^`{|}";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Percent-encodes spaces, the unsafe ASCII and every non-ASCII character of a full URL; the rest stays. */
    public static String encodeUrl(String url, String charset) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Printable ASCII from 0x21 to 0x7E outside UNSAFE is copied unchanged, so '/', '?',
            // '&' and existing '%' escapes keep their meaning.
            if (c > 0x20 && c < 0x7f && UNSAFE.indexOf(c) < 0) {
                sb.append(c);
                continue;
            }
            // A high surrogate is taken together with the next char so that a supplementary
            // character is encoded as one sequence, for example four %XX bytes in UTF-8.
            int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
            try {
                for (byte b : url.substring(i, end).getBytes(charset)) {
                    // Each byte becomes %HH in uppercase hex; a space in UTF-8 gives %20.
                    sb.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
                }
            } catch (UnsupportedEncodingException e) {
                sb.append(url, i, end);
            }
            i = end - 1;
        }
        return sb.toString();
    }
}
