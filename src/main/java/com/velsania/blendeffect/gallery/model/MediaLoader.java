package com.velsania.blendeffect.gallery.model;

/**
 * Starts and stops the cursor query that feeds the gallery view.
 */
public interface MediaLoader {

    /**
     * true restarts the loader with a fresh query; false reuses a running or finished one.
     */
    void startLoading(boolean reloadMedia);

    void stopLoading();
}
