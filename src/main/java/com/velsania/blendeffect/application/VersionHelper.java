/*
 * Saves the app's version code under "version_help" preferences the first time no value is stored
 * there. Later upgrades therefore keep the version that was first installed. getVersionCode reads
 * the current code from the PackageManager.
 */
package com.velsania.blendeffect.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.velsania.blendeffect.utils.PrefUtils;

public class VersionHelper {

    public static void recordFirstInstallVersion(Context context) {

        String first_install_version = PrefUtils.getString(context, "version_help", "first_install_version");
        // A null or empty value counts as unset; once something is stored, later calls leave it
        // alone.
        if (first_install_version == null || first_install_version.length() <= 0) {
            PrefUtils.putString(context, "version_help", "first_install_version", getVersionCode(context) + "");
        }
    }

    public static long getVersionCode(Context ctx) {
        long versionCode = 0;
        try {
            PackageInfo pinfo = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // API 28 and above supply the long version code, while older releases use the int
            // field. If the package lookup fails, 0 is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pinfo.getLongVersionCode();
            } else {
                versionCode = pinfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return versionCode;
    }

}
