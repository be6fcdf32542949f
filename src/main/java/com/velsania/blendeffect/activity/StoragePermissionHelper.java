/*
 * Turns the storage permission result into an action: request code 2, with grants that
 * verifyPermissions accepts, opens the HomeActivity gallery. Any other result does nothing.
 */
package com.velsania.blendeffect.activity;

import android.Manifest;

import permissions.dispatcher.PermissionUtils;

/**
 * Storage permission result handling for HomeActivity.
 */
final class StoragePermissionHelper {

    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    static void handlePermissionResult(HomeActivity activity,
                                       int requestCode, int[] grantResults) {
        if (requestCode == 2 && PermissionUtils.verifyPermissions(grantResults)) {
            activity.openGallery();
        }
    }
}
