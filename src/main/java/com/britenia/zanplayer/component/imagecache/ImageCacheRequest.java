/*
 * Request holds the state of one URL download: type, status, resulting bitmap, the HttpGet in use,
 * a cancelled flag, and weakly held listeners. addListener drops listeners that were garbage
 * collected and ignores repeats. finish sets the status, calls the matching callback on each live
 * listener and then clears the list, so a request reports its outcome once. Equality and hashing
 * use the URL alone, so list and map lookups treat requests for the same URL as the same request.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.methods.HttpGet;

public class ImageCacheRequest {

    public static final String TAG = "ThumbnailRequest";

    public static class Request {
        /**
         * STATE_ and RESULT_ codes share values: STATE_WAITING equals RESULT_SUCCESS (0) and
         * STATE_ACTIVE equals RESULT_STARTED (1).
         */
        public static final int STATE_WAITING = 0;
        public static final int STATE_ACTIVE = 1;
        public static final int STATE_NONE = -1;
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_STARTED = 1;
        public static final int RESULT_FAILED = 2;
        public static final int RESULT_CANCELLED = 3;
        private int type;
        private String url;
        private int status = STATE_NONE;
        public long createdTime;
        public int retries;
        public int progress;
        public Bitmap bitmap = null;
        public Drawable drawable = null;
        public HttpGet httpGet = null;
        public boolean cancelled = false;
        /**
         * Receives each WeakReference once its listener is collected; addListener polls it to
         * prune the list.
         */
        protected ReferenceQueue<ImageCacheRequestListener> referenceQueue;
        /**
         * Held weakly, so a request does not keep its listeners alive; a listener referenced only
         * here may be collected, and then its callbacks are skipped.
         */
        protected ArrayList<WeakReference<ImageCacheRequestListener>> listeners;

        public Request(String url, int type) {
            this.url = url;
            this.type = type;
            referenceQueue = new ReferenceQueue<ImageCacheRequestListener>();
            listeners = new ArrayList<WeakReference<ImageCacheRequestListener>>();
            createdTime = System.currentTimeMillis();
            progress = 0;
            retries = 0;
            bitmap = null;
        }

        private void clearListeners() {
            listeners.clear();
        }

        private void notifyCancelled() {
            Iterator<WeakReference<ImageCacheRequestListener>> iterator = listeners
                    .iterator();
            while (iterator.hasNext()) {
                // A collected listener yields null and is passed over; the same holds in the other
                // notify methods.
                ImageCacheRequestListener listener = iterator.next().get();
                if (listener == null) {
                    continue;
                }
                listener.onCancelled(this);
            }
        }

        private void notifySuccess() {
            Iterator<WeakReference<ImageCacheRequestListener>> iterator = listeners
                    .iterator();
            while (iterator.hasNext()) {
                ImageCacheRequestListener listener = iterator.next().get();
                if (listener == null) {
                    continue;
                }
                listener.onSuccess(this);
            }
        }

        private void notifyFailed() {
            Iterator<WeakReference<ImageCacheRequestListener>> iterator = listeners
                    .iterator();
            while (iterator.hasNext()) {
                ImageCacheRequestListener listener = iterator.next().get();
                if (listener == null) {
                    continue;
                }
                listener.onFailed(this);
            }
        }

        public void addListener(ImageCacheRequestListener listener) {
            if (listener == null) {
                return;
            }
            // Drop references whose listeners have been garbage collected
            Reference<? extends ImageCacheRequestListener> polledReference;
            while ((polledReference = referenceQueue.poll()) != null) {
                // Removes the reference object itself, which ArrayList matches by identity, since
                // WeakReference does not override equals.
                listeners.remove(polledReference);
            }
            Iterator<WeakReference<ImageCacheRequestListener>> iterator = listeners
                    .iterator();
            while (iterator.hasNext()) {
                ImageCacheRequestListener existingListener = iterator
                        .next().get();
                // Compared by identity, so one listener added twice, for example through
                // mergeListeners, is kept once.
                if (existingListener == listener) {
                    return;
                }
            }
            WeakReference<ImageCacheRequestListener> newListener = new WeakReference<ImageCacheRequestListener>(
                    listener, referenceQueue);
            listeners.add(newListener);
        }

        /**
         * The argument is a RESULT_ code. Any other value is stored by setStatus and notifies no
         * one, but the listeners are still cleared.
         */
        public void finish(int type) {
            setStatus(type);
            switch (type) {
                case RESULT_FAILED:
                    notifyFailed();
                    break;
                case RESULT_SUCCESS:
                    notifySuccess();
                    break;
                case RESULT_CANCELLED:
                    notifyCancelled();
                    break;
                default:
                    break;
            }
            // With the list cleared, a second finish call notifies no one.
            clearListeners();
        }

        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            }
            Request existingRequest = (Request) object;
            // The type is ignored, so two requests for the same URL but different types are equal;
            // this matches hashCode.
            return url.equals(existingRequest.url);
        }

        /**
         * Accepted values are stored as given; any other value is stored as RESULT_FAILED.
         * Example: setStatus(STATE_ACTIVE) stores 1 (RESULT_STARTED), and setStatus(5) stores 2.
         */
        public void setStatus(int status) {
            if (status == STATE_NONE
                    || status == RESULT_SUCCESS
                    || status == RESULT_STARTED
                    || status == RESULT_FAILED
                    || status == RESULT_CANCELLED) {
                this.status = status;
            } else {
                this.status = RESULT_FAILED;
            }
        }

        /**
         * Returns the live list, so callers see later additions and removals.
         */
        public ArrayList<WeakReference<ImageCacheRequestListener>> getListeners() {
            return listeners;
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        public int getListenerCount() {
            return listeners.size();
        }

        public int getStatus() {
            return status;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Each of the other request's references is passed through addListener, so collected ones
         * (null) are skipped and repeats are ignored. The result is false only for a null
         * argument.
         */
        public boolean mergeListeners(Request request) {
            if (request == null) {
                return false;
            }
            ArrayList<WeakReference<ImageCacheRequestListener>> listeners = request.getListeners();

            Iterator<WeakReference<ImageCacheRequestListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<ImageCacheRequestListener> listener = iterator.next();
                addListener(listener.get());
            }
            return true;
        }

        public void removeListener(ImageCacheRequestListener listener) {
            if (listener == null) {
                return;
            }
            Iterator<WeakReference<ImageCacheRequestListener>> iterator = listeners
                    .iterator();
            while (iterator.hasNext()) {
                WeakReference<ImageCacheRequestListener> existingListener = iterator
                        .next();
                if (existingListener.get() == listener) {
                    listeners.remove(existingListener);
                    // Returning straight after the removal stops the iterator from being used on
                    // the changed list, so only the first match is removed.
                    return;
                }
            }
        }
    }
}
