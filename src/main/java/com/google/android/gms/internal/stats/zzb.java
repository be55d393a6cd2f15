/*
 * Always hands back one shared instance built at class load, ignoring both factory arguments; the
 * constructor keeps nothing and close does nothing.
 */
package com.google.android.gms.internal.stats;

import androidx.annotation.Nullable;

import java.io.Closeable;

public final class zzb implements Closeable
{
    private static final zzb b;
    
    static {
        b = new zzb(false, null);
    }
    
    private zzb(final boolean flag, @Nullable final zzd data) {
    }
    
    public static zzb a(final boolean flag, @Nullable final zzc value) {
        return zzb.b;
    }
    
    @Override
    public final void close() {
    }
}
