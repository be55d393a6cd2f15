/*
 * Connects the activity's annotated storage callbacks to the platform permission flow.
 * requestStoragePermissions either grants directly, shows a rationale or asks the system, and
 * onPermissionsResult maps the system's answer to one callback. Both use the fixed PERMISSIONS
 * pair and REQUEST_CODE, so a result is handled only when it carries that code.
 */
package com.britenia.zanplayer.business.about;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AboutActivityPermissionsDispatcher {
    /**
     * Any request from AboutActivity that also uses code 0 would be routed into these storage
     * callbacks.
     */
    private static final int REQUEST_CODE = 0;
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private AboutActivityPermissionsDispatcher() {
    }

    static void onPermissionsResult(@NonNull AboutActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // If PermissionUtils.verifyPermissions passes, the granted callback runs. Otherwise a false
                // PermissionUtils.shouldShowRequestPermissionRationale selects the never-ask-again callback, and a true one selects
                // the denied callback.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStoragePermissionGranted();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                        target.onStoragePermissionNeverAskAgain();
                    } else {
                        target.onStoragePermissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Three outcomes, checked in order: hasSelfPermissions true calls the granted callback without
     * a request. shouldShowRequestPermissionRationale true shows the rationale first. Otherwise the permissions are
     * requested with REQUEST_CODE.
     */
    static void requestStoragePermissions(@NonNull AboutActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.onStoragePermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
            target.showStorageRationale(new AboutActivityTestPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_CODE);
        }
    }

    /**
     * Passed to the rationale dialog; through the weak reference, both methods do nothing once the
     * activity has been collected.
     */
    private static final class AboutActivityTestPermissionRequest implements PermissionRequest {
        private final WeakReference<AboutActivity> weakTarget;

        private AboutActivityTestPermissionRequest(@NonNull AboutActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            AboutActivity target = weakTarget.get();
            if (target == null) return;
            // Skips the rationale check and asks the system directly with the same code, so the
            // answer comes back through onPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_CODE);
        }

        @Override
        public void cancel() {
            AboutActivity target = weakTarget.get();
            if (target == null) return;
            target.onStoragePermissionDenied();
        }
    }
}
