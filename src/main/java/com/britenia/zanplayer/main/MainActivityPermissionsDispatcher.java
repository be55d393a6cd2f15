/*
 * Drives the storage permission flow for MainActivity. showStorageWithPermissionCheck calls
 * requestStoragePermission directly when both permissions are granted. It offers a rationale
 * request when the system asks for one, and otherwise asks the system. onRequestPermissionsResult
 * must be forwarded from the activity so the answer reaches the grant, denial or never-ask-again
 * handler.
 */
package com.britenia.zanplayer.main;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
  /**
   * This code tags the system request and is matched in onRequestPermissionsResult; results with
   * any other code are ignored.
   */
  private static final int REQUEST_STORAGE = 0;

  private static final String[] PERMISSIONS_STORAGE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

  private MainActivityPermissionsDispatcher() {
  }

  static void onRequestPermissionsResult(@NonNull MainActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STORAGE:
      // On denial, the result of shouldShowRequestPermissionRationale for the same permissions decides: false calls
      // onStorageNeverAskAgain, true calls onStorageDenied.
      if (PermissionUtils.verifyPermissions(grantResults)) {
          // On grant, the same method as the already-granted path runs, so both routes end in
          // requestStoragePermission.
          target.requestStoragePermission();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS_STORAGE)) {
            target.onStorageNeverAskAgain();
        } else {
            target.onStorageDenied();
        }
      }
      break;
      default:
      break;
    }
  }

  static void showStorageWithPermissionCheck(@NonNull MainActivity target) {
    // Both the write and the read permission must be held for the direct path.
    if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS_STORAGE)) {
      target.requestStoragePermission();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS_STORAGE)) {
      // The activity decides from the rationale whether to call proceed(), which asks the system,
      // or cancel(), which reports denial.
      target.onStorageRationale(new MainActivityTestPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSIONS_STORAGE, REQUEST_STORAGE);
      return;
    }
  }

  private static final class MainActivityTestPermissionRequest implements PermissionRequest {
    /**
     * A weak reference, so a pending rationale request does not keep a closed activity alive;
     * proceed and cancel do nothing once it is collected.
     */
    private final WeakReference<MainActivity> weakTarget;

    private MainActivityTestPermissionRequest(@NonNull MainActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSIONS_STORAGE, REQUEST_STORAGE);
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      // Cancelling the rationale is handled the same as a denial from the system dialog.
      target.onStorageDenied();
    }
  }
}
