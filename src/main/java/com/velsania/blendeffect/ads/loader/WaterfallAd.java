/*
 * Runs an ordered fallback chain of banners for one slot and container, with the chain read from
 * AdConfig. showNext destroys the previous banner and loads the next one, and the next entry is
 * tried on failure or timeout. On success it stops and registers itself as the banner's show
 * callback. When that callback fires after the ad opens, index goes back to 0 and the whole chain
 * loads again from the first entry.
 */
package com.velsania.blendeffect.ads.loader;

import android.content.Context;
import android.view.ViewGroup;

import com.velsania.blendeffect.ads.AdConfig;

import java.util.ArrayList;
import java.util.List;

public class WaterfallAd implements BaseAd.AdListener, BaseAd.ShowCallback {

    public interface CompletionListener {
        void onComplete();
    }

    private String adSlot;
    private Context context;
    private ViewGroup container;

    /**
     * Built once in the constructor in configured order; index is the next entry to try and is
     * reset only by onDelayElapsed.
     */
    private List<BaseAd> ads = new ArrayList<>();
    private int index = 0;
    private BaseAd currentAd;
    private CompletionListener completionListener;
    private boolean loaded = false;
    private boolean loading = false;

    public WaterfallAd(String adSlot, Context ctx, ViewGroup container) {
        this.adSlot = adSlot;
        this.context = ctx;
        this.container = container;
        loadAds();
    }

    private void loadAds() {
        AdConfig adConfig = AdConfig.getInstance(context, adSlot);
        List<AdConfig.AdConfigEntry> entries = adConfig.getEntries();
        if (entries != null && entries.size() > 0) {
            for (AdConfig.AdConfigEntry entry : entries) {
                BaseAd ad = AdFactory.createBanner(context, entry.getType(), entry.getAdUnitId(), container);
                if (ad.isReady()) {
                    ads.add(ad);
                }
            }
        }
    }

    public void showNext() {
        // Once every entry has failed, the chain stops until onDelayElapsed resets the index.
        if (index >= ads.size()) {
            return;
        }
        if (currentAd != null) {
            currentAd.setListener(null);
            currentAd.destroy();
        }
        currentAd = ads.get(index);
        index++;
        if (currentAd.isReady()) {
            currentAd.setListener(this);
            loading = true;
            currentAd.load();
            // The timeout makes a banner that never answers count as a failure, which moves the
            // chain to the next entry.
            currentAd.startTimeout();
        } else {
            showNext();
        }
    }

    @Override
    public void onLoaded() {
        // Clearing the listener makes this banner's pending timeout do nothing, so a success is
        // not later reported as a failure.
        currentAd.setListener(null);
        currentAd.setShowCallback(this);
        loaded = true;
        loading = false;
        if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    @Override
    public void onFailed() {
        currentAd.setListener(null);
        loading = false;
        showNext();
    }

    @Override
    public void onDelayElapsed() {
        // Restarting at 0 means the next showNext destroys the current banner and reloads the
        // first configured entry.
        index = 0;
        showNext();
    }

}
