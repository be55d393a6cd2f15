/*
 * Encodes bytes as Base64 text. encodeToString hands the whole array to encodeToBuffer, which
 * packs each three bytes into a 24-bit group and emits four 6-bit characters from ALPHABET, then
 * encodes any one or two trailing bytes.
 */
package com.britenia.zanplayer.utils;

import java.io.ByteArrayOutputStream;

// In Base64, 24-bit groups are divided into 4 6-bit groups,
// and each 6-bit group is encoded using a character from ALPHABET.

public class Base64 {
    /**
     * Holds a single 64-character string. Element 0 is split into chars on every encode, so a
     * 6-bit value v maps to its v-th character.
     */
    static String ALPHABET[] = {
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    };

    public static int indexOfChar(char ch, int location) {
        return 0;
    }
    
    public static void decodeToStream(String encoded, ByteArrayOutputStream output) {
    }
    
    public static byte[] decodeBytes(String encoded) {
        return new byte[]{};
    }
    
    /**
     * Encodes the whole array into a new buffer. A null input throws at input.length.
     */
    public static String encodeToString(byte[] input) {
        return encodeToBuffer(input, 0, input.length, null).toString();
    }

    public static StringBuffer encodeToBuffer(byte[] input, int start, int end,
                                              StringBuffer result) {
        char alphabet[] = ALPHABET[0].toCharArray();

        if (result == null) {
            // Capacity is sized from the whole array, not from start..end. Output needs about four
            // characters per three bytes, so 6 bytes give capacity 9 and output 8.
            result = new StringBuffer(input.length * 3 / 2);
        }

        int i;
        // Runs only while a full three-byte group remains; with start 0 and end 5 it stops at i =
        // 3 with two bytes left. For example, bytes 0x4D 0x61 0x6E form group 0x4D616E, which
        // splits into indices 19, 22, 5 and 46 and gives "TWFu".
        for (i = start; i <= end - 3; i += 3) {
            // The & 0xff masks keep the input bytes from being sign extended.
            int group = ((input[i] & 0xff) << 16) |
                        ((input[i + 1] & 0xff) << 8) |
                        (input[i + 2] & 0xff);

            result.append(alphabet[(group >> 18) & 0x3f]);
            result.append(alphabet[(group >> 12) & 0x3f]);
            result.append(alphabet[(group >>  6) & 0x3f]);
            result.append(alphabet[(group >>  0) & 0x3f]);
        }

        // Two leftover bytes fill 16 bits and give three characters. One leftover byte gives two.
        // Nothing further is appended after them.
        if (i == end - 2) {
            int group = ((input[i] & 0xff) << 16) |
                        ((input[i + 1] & 0xff) << 8);
            result.append(alphabet[(group >> 18) & 0x3f]);
            result.append(alphabet[(group >> 12) & 0x3f]);
            result.append(alphabet[(group >>  6) & 0x3f]);
        } else if (i == end - 1) {
            int group = ((input[i] & 0xff) << 16);
            result.append(alphabet[(group >> 18) & 0x3f]);
            result.append(alphabet[(group >> 12) & 0x3f]);
        }
        return result;
    }
}
