/*
 * Tracks the URIs the user has picked and the list of browsable folders, and tells a gallery host
 * when to open the picker or camera, show the limit or refresh. The folder list is read once at
 * construction through a MediaStore folder source. Each add is checked against the host's maximum
 * count, and each change to the selection is followed by a refresh of the host.
 */
package com.velsania.blendeffect.gallery.presenter;

import android.net.Uri;

import com.velsania.blendeffect.gallery.model.FolderSource;
import com.velsania.blendeffect.gallery.model.MediaStoreFolderSource;
import com.velsania.blendeffect.gallery.view.GalleryHost;

import java.util.ArrayList;
import java.util.List;

public class SelectionPresenter implements SelectionContract {

    private GalleryHost view;

    private FolderSource folderSource;

    private final List<Uri> selectedUris;

    private final List<String> folders;

    public SelectionPresenter(GalleryHost view) {
        this.view = view;
        this.folderSource = new MediaStoreFolderSource(this);
        this.selectedUris = new ArrayList<>();
        // Needs the view's context at once, so the view must be usable when this presenter is
        // created.
        this.folders = folderSource.loadFolders(view.getContext());
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void detach() {
        view = null;
        folderSource = null;
    }

    @Override
    public void openPicker() {

        if (isFull()) {
            view.showLimitReached();
        } else {
            view.openSystemPicker();
        }
    }

    @Override
    public void openCamera() {

        if (isFull()) {
            view.showLimitReached();
        } else {
            view.openCamera();
        }
    }

    @Override
    public String getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public int getFolderCount() {
        return folders.size();
    }

    @Override
    public void addSelected(Uri uri) {

        // Once the selection reaches the view's maximum, nothing more is added and the view shows
        // the limit.
        if (isFull()) {
            view.showLimitReached();
        } else {

            // The new item's index is the size minus one; for example, the first selected URI is
            // reported as 0.
            selectedUris.add(uri);
            view.addSelected(selectedUris.size() - 1);
            view.refreshSelection();
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedUris.size();
    }

    @Override
    public List<Uri> getSelectedUris() {
        // Returns the live list, so callers see later additions and removals.
        return selectedUris;
    }

    @Override
    public void showSelected() {
        view.showSelectedUris(selectedUris);
    }

    @Override
    public void removeSelected(int position) {

        // Positions at or past the end are ignored.
        if (selectedUris.size() > position) {

            selectedUris.remove(position);

            view.removeSelected(position);

            if (selectedUris.isEmpty()) {
                view.showEmptyState();
            }

            view.refreshSelection();
        }
    }

    @Override
    public void clearSelected() {

        selectedUris.clear();

        view.showEmptyState();
        view.refreshSelection();
    }

    @Override
    public boolean isFull() {
        // For example, with a maximum of 3 and three URIs already selected, 3 >= 3 holds, so a
        // fourth add is refused.
        return selectedUris.size() >= view.getMaxCount();
    }
}
