/*
 * Builds the folder list from every image path in the external MediaStore, keeping each parent
 * directory once, in query order. The first folder whose path contains dcim or camera, in any
 * letter case, is moved to the front. A literal all entry is then put before everything else. A
 * query failure is logged, and whatever was collected up to that point is kept.
 */
package com.velsania.blendeffect.gallery.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

import com.velsania.blendeffect.gallery.presenter.SelectionContract;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreFolderSource implements FolderSource {

    private final SelectionContract presenter;

    public MediaStoreFolderSource(SelectionContract presenter) {
        this.presenter = presenter;
    }

    @Override
    public List<String> loadFolders(Context context) {

        ArrayList<String> folders = new ArrayList<>();

        try {
            Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{ImageColumns._ID, ImageColumns.DATA}, null,
                    null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    String path = cursor.getString(1);

                    // Requires a slash after the first character, so a root-level path such as
                    // /a.jpg is skipped; for example /s/DCIM/x.jpg yields /s/DCIM.
                    if (path != null && path.lastIndexOf("/") >= 1) {

                        path = path.substring(0, path.lastIndexOf("/"));

                        if (!folders.contains(path)) {
                            folders.add(path);
                        }

                    }
                }

                cursor.close();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        int dcim_index = -1;
        for (String dir : folders) {
            if (dir.toLowerCase().contains("dcim") ||
                    dir.toLowerCase().contains("camera")) {

                dcim_index = folders.indexOf(dir);

                break;
            }
        }

        if (dcim_index != -1) {

            // For example, [/a, /s/DCIM] becomes [/s/DCIM, /a], and adding all then gives [all,
            // /s/DCIM, /a].
            folders.add(0, folders.remove(dcim_index));
        }

        folders.add(0, "all");

        return folders;
    }
}
