/*
 * Connects a gallery view to media loading: starting loads, receiving a cursor or an empty result,
 * and releasing everything on teardown.
 */
package com.velsania.blendeffect.gallery.presenter;

import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

public interface GalleryPresenter {

    void loadMedia(boolean reloadMedia);

    void showCursor(Cursor cursor);

    void updateCursor(Cursor cursor);

    void showEmpty();

    FragmentActivity getActivity();

    String getSelectFolder();

    void release();
}
