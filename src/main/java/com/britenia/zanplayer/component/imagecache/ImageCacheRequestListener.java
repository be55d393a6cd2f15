/*
 * Callbacks a Request sends to its listeners; finish calls onSuccess, onFailed or onCancelled to
 * match the result.
 */
package com.britenia.zanplayer.component.imagecache;

import com.britenia.zanplayer.component.imagecache.ImageCacheRequest.Request;

public interface ImageCacheRequestListener {
    void onCancelled(Request request);

    void onFailed(Request request);

    void onStarted(Request request);

    void onSuccess(Request request);
}
