/*
 * Mediates between a gallery panel and a MediaLoaderCallbacks instance. It passes cursors and
 * empty results to the panel, and answers the loader's questions about the activity and the
 * selected folder. Each call that reaches the view is guarded by a null check, so after release
 * those calls do nothing or return null.
 */
package com.velsania.blendeffect.gallery.presenter;

import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

import com.velsania.blendeffect.gallery.model.MediaLoader;
import com.velsania.blendeffect.gallery.model.MediaLoaderCallbacks;
import com.velsania.blendeffect.gallery.view.GalleryPanel;

public class GalleryPresenterImpl implements GalleryPresenter {

    private MediaLoader mediaLoader;

    private GalleryPanel view;

    public GalleryPresenterImpl(GalleryPanel view) {
        this.view = view;
        // Passing this lets the loader ask back for the activity and folder and report its results
        // here.
        this.mediaLoader = new MediaLoaderCallbacks(this);
    }

    @Override
    public void loadMedia(boolean reloadMedia) {

        if (view != null) {
            mediaLoader.startLoading(reloadMedia);
        }
    }

    @Override
    public FragmentActivity getActivity() {
        return view != null ? view.getActivity() : null;
    }

    @Override
    public String getSelectFolder() {
        return view != null ? view.getSelectFolder() : null;
    }

    @Override
    public void showEmpty() {

        if (view != null) {
            view.showEmpty();
        }
    }

    @Override
    public void showCursor(Cursor cursor) {

        if (view != null) {
            view.loadCursor(cursor);
        }
    }

    @Override
    public void updateCursor(Cursor cursor) {

        if (view != null) {
            view.swapCursor(cursor);
        }
    }

    @Override
    public void release() {

        mediaLoader.stopLoading();
        mediaLoader = null;

        view = null;
    }
}
