// Stand-in for the aurona library's Instagram sharing, through ShareToApp.
package org.aurona.lib.bitmap.output.share;

import android.app.Activity;
import android.net.Uri;

import org.aurona.lib.packages.AppInstallChecker;
import org.aurona.lib.platform.SharePlatforms;

public class ShareToInstagram {
    // Without toastIfMissing, a missing Instagram is passed over silently.
    public static void share(Activity activity, Uri uri, boolean toastIfMissing) {
        if (toastIfMissing || AppInstallChecker.isInstalled(activity, SharePlatforms.INSTAGRAM)) {
            ShareToApp.shareImage(activity, SharePlatforms.INSTAGRAM, "shareInstagram",
                    ShareText.getShareText(activity), uri);
        }
    }
}
