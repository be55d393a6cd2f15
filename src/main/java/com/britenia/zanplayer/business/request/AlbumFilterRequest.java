/*
 * Request type whose constructor accepts a Context and keeps no state.
 */
package com.britenia.zanplayer.business.request;

import android.content.Context;

public class AlbumFilterRequest {

    public AlbumFilterRequest(Context context) {

    }
}
