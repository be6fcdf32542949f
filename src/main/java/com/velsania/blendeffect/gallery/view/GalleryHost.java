/*
 * Callbacks to the hosting screen: context, selection limit, selection add/remove by position,
 * camera and system picker launches, and empty-state or limit-reached messages.
 */
package com.velsania.blendeffect.gallery.view;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public interface GalleryHost {
    Context getContext();
    int getMaxCount();
    void removeSelected(int position);
    void openCamera();
    void showLimitReached();
    void openSystemPicker();
    void showEmptyState();
    void refreshSelection();
    void showSelectedUris(List<Uri> uris);
    void addSelected(int position);
}
