/*
 * Small null-safe checks for strings, collections and maps, plus a software box blur of a Bitmap.
 * blurBitmap copies the pixels into an int array and runs blurPass twice: across rows into tmp,
 * then down columns back into pix, from which the result bitmap is built.
 */
package com.britenia.zanplayer.utils;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Map;

public class Utils {

    /** org.json's getString gives "null" for a JSON null: that and null become "". */
    public static String normalizeString(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** Box blur, one horizontal and one vertical pass of the given radius. */
    public static Bitmap blurBitmap(Bitmap src, int radius, boolean recycleSrc) {
        // Returns null for a null bitmap or a radius below 1, rather than a copy.
        if (src == null || radius < 1) {
            return null;
        }
        int w = src.getWidth(), h = src.getHeight();
        int[] pix = new int[w * h];
        src.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        blurPass(pix, tmp, w, h, radius, 1, w);
        // The second pass swaps len and lines and uses step w with stride 1, so each line it
        // averages is a column.
        blurPass(tmp, pix, h, w, radius, w, 1);
        Bitmap out = Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
        if (recycleSrc) {
            src.recycle();
        }
        return out;
    }

    // Averages each line of len pixels (step apart) over a window of 2*radius+1; lines are stride apart.
    private static void blurPass(int[] in, int[] out, int len, int lines, int radius, int step, int stride) {
        for (int l = 0; l < lines; l++) {
            int base = l * stride;
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            // The sums start filling at i = -radius so the window is full before the first output.
            // Near the edges the window holds fewer pixels: with radius 2, count is 3 at i=0 and 5
            // in the middle.
            for (int i = -radius; i < len; i++) {
                int add = i + radius;
                if (add < len) {
                    int c = in[base + add * step];
                    a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    count++;
                }
                int sub = i - radius - 1;
                if (sub >= 0) {
                    int c = in[base + sub * step];
                    a -= c >>> 24; r -= (c >> 16) & 0xff; g -= (c >> 8) & 0xff; b -= c & 0xff;
                    count--;
                }
                if (i >= 0) {
                    // Alpha is taken with an unsigned shift, so every channel sum is of 0-255
                    // values and each average fits back into 8 bits.
                    out[base + i * step] = (int) (a / count) << 24 | (int) (r / count) << 16
                            | (int) (g / count) << 8 | (int) (b / count);
                }
            }
        }
    }
}
