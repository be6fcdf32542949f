/*
 * Wraps one Google Mobile Ads banner unit for WaterfallAd. load() builds the AdView, then posts
 * listener setup and the request to the main looper. On success it reports to the listener and
 * swaps the view into the container. When the ad is opened it can clear the container and, after
 * one second, call the show callback, which restarts the waterfall. The timeout, view-clearing and
 * callback behaviour are read from AdSettings under a single key, "admob_banner".
 */
package com.velsania.blendeffect.ads.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.velsania.blendeffect.ads.AdSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAd extends BaseAd {

    private Context context;
    private String adUnitId;
    private ViewGroup container;
    private AdView adView;

    /**
     * Always true, so the constructor marks the banner ready and WaterfallAd keeps it.
     */
    public boolean isEnabled() { return true; }

    public String getConfigKey() { return "admob_banner"; }

    public BannerAd(Context ctx, String adUnitId, ViewGroup container) {
        this.context = ctx;
        this.adUnitId = adUnitId;
        this.container = container;
        setReady(isEnabled());
    }

    @Override
    public void load() {
        if (!isReady()) return;
        // The view is created on the calling thread with the standard banner size; the listener
        // and request are posted to the main thread.
        adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                com.google.android.gms.ads.AdListener adapterListener = new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d("partadmobbanner", "bannerad_part_admob: loaded");
                        setShown(true);
                        // The listener is told first; WaterfallAd then clears it and sets itself
                        // as the show callback, so the callback is in place before the banner can
                        // be opened.
                        if (listener != null) listener.onLoaded();
                        // The container's current views are removed so that only this banner stays
                        // attached to it.
                        container.removeAllViews();
                        container.addView(adView);
                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        Log.d("partadmobbanner", "bannerad_part_admob: clicked");
                    }

                    @Override
                    public void onAdLeftApplication() {}

                    @Override
                    public void onAdFailedToLoad(int code) {
                        Log.d("partadmobbanner", "bannerad_part_admob: loadError:" + code);
                        setFailed(true);
                        // WaterfallAd answers by destroying this banner and loading the next
                        // configured one.
                        if (listener != null) listener.onFailed();
                    }

                    @Override
                    public void onAdClosed() {}

                    @Override
                    public void onAdOpened() {
                        Log.d("partadmobbanner", "bannerad_part_admob: showed");
                        // When configured, the container is emptied as soon as the ad opens.
                        if (clearViewOnShow()) {
                            container.removeAllViews();
                        }
                        // The one-second delay is counted from the container's message queue, so
                        // the callback runs on the main thread.
                        container.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // With no show callback set, or with callbackOnShow off, the delay
                                // passes and nothing happens.
                                if (showCallback != null && callbackOnShow())
                                    showCallback.onDelayElapsed();
                            }
                        }, 1000);
                    }
                };
                adView.setAdListener(adapterListener);
                Log.d("partadmobbanner", "bannerad_part_admob: request");
                adView.loadAd(new AdRequest.Builder().build());
            }
        });

    }

    @Override
    public void setListener(AdListener listener) { this.listener = listener; }

    @Override
    public void setShowCallback(ShowCallback cb) { this.showCallback = cb; }

    @Override
    public void destroy() {
        if (adView != null) {
            // The AdView is destroyed and dropped, but it is not removed from the container.
            adView.destroy();
            adView = null;
        }
    }

    @Override
    protected int getTimeoutSeconds() {
        // Logged and returned to the inherited startTimeout as the wait before a forced failure.
        int reqTime = AdSettings.getTimeout(context, getConfigKey());
        Log.d("partadmobbanner", "getTimeOutTime: " + reqTime);
        return reqTime;
    }

    @Override
    protected boolean clearViewOnShow() {
        // Any positive setting turns clearing on; 0 or a negative value turns it off.
        return (AdSettings.getClearViewOnShow(context, getConfigKey()) > 0);
    }

    @Override
    protected boolean callbackOnShow() {
        // Any positive setting lets onAdOpened call the show callback after its delay.
        return (AdSettings.getCallbackOnShow(context, getConfigKey()) > 0);
    }
}
