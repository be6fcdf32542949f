/*
 * Supplies the list of folder paths that a gallery can browse.
 */
package com.velsania.blendeffect.gallery.model;

import android.content.Context;

import java.util.List;

public interface FolderSource {
    List<String> loadFolders(Context context);
}
