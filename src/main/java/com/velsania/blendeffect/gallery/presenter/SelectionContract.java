package com.velsania.blendeffect.gallery.presenter;

import android.net.Uri;

import java.util.List;

/**
 * What the gallery screen asks of its selection presenter: folders to show and the picked uris.
 */
public interface SelectionContract {

    void onResume();

    void onPause();

    void detach();

    void openPicker();

    void openCamera();

    String getFolder(int position);

    int getFolderCount();

    void addSelected(Uri uri);

    int getSelectedCount();

    List<Uri> getSelectedUris();

    void showSelected();

    void removeSelected(int position);

    void clearSelected();

    boolean isFull();
}
