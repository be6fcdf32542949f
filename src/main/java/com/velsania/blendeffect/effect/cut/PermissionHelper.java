/*
 * Lets EffectGalleryActivity.openGalleryWithSelection run only with storage read and write
 * permissions. When both are held it runs at once; otherwise they are requested with request code
 * 0, and the activity forwards the result to onPermissionResult.
 */
package com.velsania.blendeffect.effect.cut;

import android.Manifest;

import androidx.core.app.ActivityCompat;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {
    private static final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    static void requestPermissionsAndRun(EffectGalleryActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            activity.openGalleryWithSelection();
        }
        else {
            ActivityCompat.requestPermissions(activity, permissions, 0);
        }
    }

    static void onPermissionResult(EffectGalleryActivity activity, int requestCode, int[] grantResults) {
        // It proceeds only for request code 0 with every permission granted. A denial leaves the
        // user on the gallery page with nothing opened.
        if (requestCode == 0 && PermissionUtils.verifyPermissions(grantResults)) {
            activity.openGalleryWithSelection();
        }
    }
}
