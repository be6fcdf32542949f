// Stand-in for the aurona library's image sharing: an ACTION_SEND intent to one app, or a chooser.
package org.aurona.lib.bitmap.output.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.aurona.lib.packages.AppInstallChecker;

import kada.cutcut.cutpaste.cutout.photo.R;

public class ShareToApp {
    // A null packageName lets the user pick the app; a missing app gets a toast.
    public static void shareImage(Activity activity, String packageName, String title, String text, Uri uri) {
        if (packageName != null && !AppInstallChecker.isInstalled(activity, packageName)) {
            Toast.makeText(activity, R.string.warning_no_installed, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            if (packageName != null) {
                intent.setPackage(packageName);
                activity.startActivity(intent);
            } else {
                activity.startActivity(Intent.createChooser(intent, title));
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
