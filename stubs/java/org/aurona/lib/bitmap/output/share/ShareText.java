// Stand-in for the aurona library's share caption: a hashtag of the app's name.
package org.aurona.lib.bitmap.output.share;

import android.content.Context;

public class ShareText {
    public static String getShareText(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return "#" + label.toString().replace(" ", "");
    }
}
