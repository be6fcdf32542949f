/*
 * Gates photo capture behind the CAMERA and WRITE_EXTERNAL_STORAGE permissions. requestPermissions
 * takes the picture at once if both are held and otherwise asks for them with request code 1.
 * handlePermissionResult takes the picture only when that request returns with every permission
 * granted.
 */
package com.velsania.blendeffect.gallery.view;

import android.Manifest;

import androidx.core.app.ActivityCompat;
import permissions.dispatcher.PermissionUtils;

final class GalleryPermissions {
    private static final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    static void requestPermissions(GalleryActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.takePicture();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    static void handlePermissionResult(GalleryActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 1 && PermissionUtils.verifyPermissions(grantResults)) {
            activity.takePicture();
        }
    }
}
