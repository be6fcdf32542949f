package com.velsania.blendeffect.gallery.view;

import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

/**
 * Contract for a screen that shows the media cursor, or shows nothing when there is none.
 */
public interface GalleryPanel {

    void loadCursor(Cursor cursor);

    void showEmpty();
    void swapCursor(Cursor cursor);
    FragmentActivity getActivity();
    String getSelectFolder();
}
