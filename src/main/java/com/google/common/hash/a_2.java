/*
 * Static adapters that each pass one value to the matching put method of a Guava Hasher and return
 * the sink that call returns. No state is kept here, so the order of calls is the order the values
 * enter the hash.
 */
package com.google.common.hash;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class a_2
{
    public static PrimitiveSink a(final Hasher hasher, final boolean value) {
        return hasher.putBoolean(value);
    }
    
    public static PrimitiveSink b(final Hasher hasher, final byte value) {
        return hasher.putByte(value);
    }
    
    public static PrimitiveSink c(final Hasher hasher, final ByteBuffer buffer) {
        return hasher.putBytes(buffer);
    }
    
    public static PrimitiveSink d(final Hasher hasher, final byte[] array) {
        return hasher.putBytes(array);
    }
    
    /**
     * Only length bytes starting at offset are hashed, e.g. offset 2 and length 3 feed array[2],
     * array[3] and array[4].
     */
    public static PrimitiveSink e(final Hasher hasher, final byte[] array, final int offset, final int length) {
        return hasher.putBytes(array, offset, length);
    }
    
    public static PrimitiveSink f(final Hasher hasher, final char c) {
        return hasher.putChar(c);
    }
    
    public static PrimitiveSink g(final Hasher hasher, final double value) {
        return hasher.putDouble(value);
    }
    
    public static PrimitiveSink h(final Hasher hasher, final float value) {
        return hasher.putFloat(value);
    }
    
    public static PrimitiveSink i(final Hasher hasher, final int value) {
        return hasher.putInt(value);
    }
    
    public static PrimitiveSink j(final Hasher hasher, final long value) {
        return hasher.putLong(value);
    }
    
    public static PrimitiveSink k(final Hasher hasher, final short value) {
        return hasher.putShort(value);
    }
    
    /**
     * Encodes the characters with the given charset before hashing, so the same text gives
     * different bytes under different charsets; m below hashes the chars with no encoding step.
     */
    public static PrimitiveSink l(final Hasher hasher, final CharSequence charSequence, final Charset charset) {
        return hasher.putString(charSequence, charset);
    }
    
    public static PrimitiveSink m(final Hasher hasher, final CharSequence charSequence) {
        return hasher.putUnencodedChars(charSequence);
    }
}
