/*
 * Loads native ads through an ordered fallback list built from the placement's AdConfig entries.
 * One loader is tried at a time, a failure or timeout moves on to the next, and a success stops
 * there. A click on the shown ad starts the list again from the first loader.
 */
package com.velsania.blendeffect.ads.loader2;

import android.content.Context;
import android.view.ViewGroup;

import com.velsania.blendeffect.ads.AdConfig;

import java.util.ArrayList;
import java.util.List;

public class AdChain implements AdLoader.LoadListener, AdLoader.ClickListener {

    private List<AdLoader> loaders = new ArrayList<>();
    private int index = 0;
    private AdLoader current;
    private String placementId;
    private Context context;
    private ViewGroup container;
    private boolean loaded = false;
    private ReadyCallback callback;
    private boolean loading = false;
    private boolean stopped;

    public AdChain(String placementId, Context context, ViewGroup container) {
        this.placementId = placementId;
        this.context = context;
        this.container = container;
        buildLoaders();
    }

    /**
     * Only loaders that report ready when created are kept. A null or empty config leaves the list
     * empty, so loadNext then does nothing.
     */
    private void buildLoaders() {
        stopped = false;
        AdConfig config = AdConfig.getInstance(context, placementId);
        List<AdConfig.AdConfigEntry> entries = config.getEntries();
        if (entries == null || entries.size() <= 0)
            return;

        for (AdConfig.AdConfigEntry entry : entries) {
            AdLoader loader = AdFactory.create(context, entry.getType(), entry.getAdUnitId(), container);
            if (loader.isReady()) {
                loaders.add(loader);
            }
        }
    }

    public void loadNext() {
        if (stopped)
            return;
        if (index >= loaders.size()) {
            return;
        }
        // The previous loader is detached before it is destroyed, so a late result from it cannot
        // move the chain forward.
        if (current != null) {
            current.setLoadListener(null);
            current.destroy();
        }
        current = loaders.get(index);
        index++;
        if (current.isReady()) {
            current.setLoadListener(this);
            loading = true;
            current.load();
            current.startTimeout();
        } else {
            loadNext();
        }
    }

    @Override
    public void onFailed() {
        current.setLoadListener(null);
        loading = false;
        loadNext();
    }

    @Override
    public void onLoaded() {
        // With the load listener cleared, the timeout still running for this loader finds no
        // listener and does nothing.
        current.setLoadListener(null);
        current.setClickListener(this);
        loaded = true;
        loading = false;
        if (callback != null)
            callback.onReady();
    }

    @Override
    public void onClick() {
        // Resetting index makes loadNext begin again at the first loader, and it also destroys the
        // ad that is currently shown.
        index = 0;
        loadNext();
    }

    public interface ReadyCallback {
        void onReady();
    }
}
