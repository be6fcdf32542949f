// Stand-in for the aurona library's save callback.
package org.aurona.lib.bitmap.output.save;

import android.net.Uri;

public interface OnSaveListener {
    void onSaveSuccess(String path, Uri uri);

    void onSaveError(Exception e);
}
