/*
 * Holds no state or behavior; its constructor ignores the context.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

public class SingerFilterRequest {

    public SingerFilterRequest(Context context) {
    }
}
