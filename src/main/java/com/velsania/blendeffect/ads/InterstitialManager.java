/*
 * Runs an ordered fallback chain of interstitial ads for one slot, with the chain read from
 * AdConfig. showNext checks the display rules, then loads entries one by one. A failure or timeout
 * moves to the next entry. A success marks the manager loaded, and the next resume call shows the
 * ad once. After that, callbackRegistered blocks further loads until initialize replaces the
 * shared instance.
 */
package com.velsania.blendeffect.ads;

import android.content.Context;

import com.velsania.blendeffect.ads.AdConfig;
import com.velsania.blendeffect.application.SquareBlendApplication;

import java.util.ArrayList;
import java.util.List;

public class InterstitialManager implements BaseInterstitial.AdListener, BaseInterstitial.ShowCallback {

    public interface CompletionListener {
        void onComplete();
    }

    private String adSlot;
    private Context context;

    /**
     * Built once in the constructor and kept in the configured order; index points at the next
     * entry to try.
     */
    private List<BaseInterstitial> ads = new ArrayList<BaseInterstitial>();
    private int index = 0;
    private BaseInterstitial current;
    private boolean loaded = false;
    private boolean loading = false;
    private CompletionListener completionListener;

    public InterstitialManager(String slot, Context ctx) {
        adSlot = slot;
        context = ctx;
        loadAds();
    }
    /**
     * Static and appended to the show analytics event names in AdmobInterstitial.showAd, so it
     * must be set before showing.
     */
    public static String placement = "";
    private void loadAds() {
        callbackRegistered = false;
        AdConfig config = AdConfig.getInstance(context, adSlot);
        List<AdConfig.AdConfigEntry> entries = config.getEntries();
        // A missing or empty entry list leaves ads empty, so showNext returns at its index bound.
        if (entries != null && entries.size() > 0) {
            for (AdConfig.AdConfigEntry entry : entries) {
                BaseInterstitial ad = InterstitialFactory.createInterstitial(context, entry.getType(), entry.getAdUnitId());
                if (ad.isReady()) {
                    ads.add(ad);
                }
            }
        }
    }
    /**
     * Each rule gate returns silently, so a blocked call leaves current, loading and loaded
     * unchanged.
     */
    public void showNext() {
        if (!InterstitialRules.isUserEligible()) {
            return;
        }
        if (!InterstitialRules.isIntervalElapsed()) {
            return;
        }
        if (!InterstitialRules.isUnderMaxCount()) {
            return;
        }
        if (!InterstitialRules.isFirstShowReached()) {
            return;
        }
        // Once an ad has been shown this manager loads nothing more.
        if (callbackRegistered) {
            return;
        }
        // Once every entry has been tried, further calls do nothing; index is never reset here.
        if (index >= ads.size()) {
            return;
        }
        // The previous ad is detached before being destroyed so that its pending timeout cannot
        // fail the new attempt.
        if (current != null) {
            current.setListener(null);
            current.destroy();
        }
        current = ads.get(index);
        index++;
        if (current.isReady()) {
            current.setListener(this);
            loading = true;
            current.load();
            // Started after load so that an ad which neither loads nor fails within its timeout
            // still sends the chain to its next entry through onFailed.
            current.startTimeout();
        } else {
            // Recursing skips an entry that is not ready; the index bound above ends the
            // recursion.
            showNext();
        }
    }

    @Override
    public void onLoaded() {
        // Clearing the listener makes the pending timeout for this ad do nothing when it fires.
        current.setListener(null);
        loaded = true;
        loading = false;
        if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    @Override
    public void onFailed() {
        current.setListener(null);
        loading = false;
        // Any failure, including a timeout, goes through showNext again, so the rule gates are
        // checked again before the next entry loads.
        showNext();
    }

    private boolean callbackRegistered;

    // Starts loading if nothing is pending, otherwise shows an already loaded ad once.
    public void resume() {
        if (!callbackRegistered && !loading && !loaded && current == null) {
            showNext();
        } else if (!callbackRegistered && loaded && current != null) {
            current.showAd(this);
            callbackRegistered = true;
        }
    }

    /**
     * Replaces the shared manager in SquareBlendApplication with a fresh one whose index, flags
     * and entry list start over, then begins loading at once.
     */
    public static void initialize() {
        SquareBlendApplication.adManager = new InterstitialManager("base_intad", SquareBlendApplication.getAppContext());
        SquareBlendApplication.adManager.showNext();
    }

}
