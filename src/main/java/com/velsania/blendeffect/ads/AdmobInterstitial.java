/*
 * Wraps one Google Mobile Ads interstitial unit so it can join the ordered fallback chain run by
 * InterstitialManager. load() creates the ad, then posts listener setup and the request to the
 * main looper. Load success or failure is passed to the listener the manager registers, which lets
 * the manager stop or move on to its next entry. showAd() displays a loaded ad and updates the
 * stored show time and daily count that InterstitialRules checks. Closing the ad rebuilds the
 * manager so the next interstitial starts loading.
 */
package com.velsania.blendeffect.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velsania.blendeffect.ads.AdSettings;
import com.velsania.blendeffect.analytics.AnalyticsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobInterstitial extends BaseInterstitial {

    private Context context;
    private String adUnitId;

    private InterstitialAd interstitial;

    /**
     * Always true, so the constructor marks every instance ready and loadAds in the manager keeps
     * it.
     */
    public boolean isEnabled() { return true; }

    public AdmobInterstitial(Context ctx, String adUnitId) {
        this.context = ctx;
        this.adUnitId = adUnitId;
        setReady(isEnabled());
    }

    @Override
    public void load() {
        // Nothing is created or requested when the ad was not marked ready.
        if (!isReady()) return;
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(adUnitId);
        // The InterstitialAd is built on the calling thread, but attaching the listener and
        // sending the request are deferred to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                com.google.android.gms.ads.AdListener adapterListener = new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d("partadmob", "intad_part_admob: loaded");
                        AnalyticsLogger.logEventWithVersion("AD_all_loaded");
                        AnalyticsLogger.logEvent("AD_all_loaded");
                        // Only this class's state flag is set here; showing is left to showAd,
                        // which the manager calls from resume once it has seen onLoaded.
                        setShown(true);
                        // Lets the manager record the load; the manager then clears the listener,
                        // so a later timeout from startTimeout finds no listener.
                        if (listener != null) listener.onLoaded();
                    }

                    @Override
                    public void onAdLeftApplication() {}

                    @Override
                    public void onAdFailedToLoad(int code) {
                        Log.d("partadmob", "intad_part_admob: loadError:" + code);
                        setFailed(true);
                        // The manager treats this the same as a timeout and advances to its next
                        // configured ad.
                        if (listener != null) listener.onFailed();
                    }

                    @Override
                    public void onAdClosed() {InterstitialManager.initialize();

                    }

                    @Override
                    public void onAdOpened() {
                        Log.d("partadmob", "intad_part_admob: showed");
                    }
                };
                interstitial.setAdListener(adapterListener);
                Log.d("partadmob", "intad_part_admob: request");
                interstitial.loadAd(new AdRequest.Builder().build());
                AnalyticsLogger.logEventWithVersion("AD_all_request");
                AnalyticsLogger.logEvent("AD_all_request");
            }
        });
    }

    @Override
    public void setListener(AdListener listener) { this.listener = listener; }

    @Override
    public void showAd(ShowCallback cb) {
        // Does nothing unless a load finished, so calling it early shows nothing and records
        // nothing.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            AnalyticsLogger.logEventWithVersion("AD_all_show");
            AnalyticsLogger.logEvent("AD_all_show");
            // Also logs a per-placement event whose name is the base event name with the static
            // InterstitialManager.placement appended.
            AnalyticsLogger.logEventWithVersion("AD_all_show"+ InterstitialManager.placement);
            AnalyticsLogger.logEvent("AD_all_show"+InterstitialManager.placement);
            // Both writes feed the gates in InterstitialManager.showNext: the time for the minimum
            // interval and the count for the daily maximum.
            InterstitialRules.recordShowTime();
            InterstitialRules.incrementShowCount();
        }
    }

    @Override
    public void destroy() {
        if (interstitial != null) {
            // Only the reference is dropped; the ad's listener is left attached.
            interstitial = null;
        }
    }

    @Override
    protected int getTimeoutSeconds() {
        // Read from AdSettings under "admob_int" and used by startTimeout as the wait before a
        // forced failure.
        return AdSettings.getTimeout(context, "admob_int");
    }
}
