/*
 * Holds no state or behaviour; the constructor ignores its Context.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

public class SongFilterRequest {
    public SongFilterRequest(Context context) {
        super();
    }
}
