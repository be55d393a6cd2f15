/*
 * Contract for ROM-specific adapters that expose a single apply step taking a Context.
 */
package com.britenia.zanplayer.utils.romAdapter;

import android.content.Context;

public interface IRom {

    void apply(Context context);


}
