package com.velsania.blendeffect.gallery.view;

import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

/**
 * Contract for a screen that shows the media cursor and can reset its selection.
 */
public interface GalleryPanel {

    void loadCursor(Cursor cursor);

    void clearSelection();
    void swapCursor(Cursor cursor);
    FragmentActivity getActivity();
    String getSelectFolder();
}
