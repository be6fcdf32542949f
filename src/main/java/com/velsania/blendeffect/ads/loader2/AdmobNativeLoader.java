/*
 * Wraps the Google Mobile Ads unified native ad API as one AdLoader. load builds an SDK loader
 * whose callbacks report success or failure to the current LoadListener. On success it inflates
 * the ad layout into the container and replaces whatever the container held. Timeout length and
 * click behaviour are read per placement from AdSettings under the fixed key from getPlacement,
 * and destroy releases the held native ad.
 */
package com.velsania.blendeffect.ads.loader2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsania.blendeffect.ads.AdSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import kada.cutcut.cutpaste.cutout.photo.R;

public class AdmobNativeLoader extends AdLoader {
    private Context context;
    private String adUnitId;
    private ViewGroup container;
    private UnifiedNativeAd nativeAd;

    public AdmobNativeLoader(Context context, String adUnitId, ViewGroup container) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.container = container;
        // Readiness is set here so the ready check that AdChain makes right after construction
        // sees it, and isEnabled always returns true.
        setReady(isEnabled());
    }

    @Override
    public void load() {
        // A loader that is not ready makes no request, so a caller gets no load callback from it.
        if (!isReady()) {
            return;
        }
        final com.google.android.gms.ads.AdLoader loader = new com.google.android.gms.ads.AdLoader.Builder(context, adUnitId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // If an earlier ad is still held, it is released before the new one takes
                        // its place.
                        if (nativeAd != null)
                            nativeAd.destroy();
                        Log.d("partadmobnative", "intad_part_admob: loaded");
                        setLoaded(true);
                        // The listener is told before the view is built, and AdChain detaches
                        // itself in onLoaded, so its pending timeout stops applying.
                        if (listener != null)
                            listener.onLoaded();
                        nativeAd = unifiedNativeAd;
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(context)
                                .inflate(R.layout.native_ad_layout_admob, null);

                        populateAdView(unifiedNativeAd, adView);

                        // AdChain gives every loader the same container, so the old content is
                        // cleared before the new ad view is added.
                        container.removeAllViews();
                        container.addView(adView);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d("partadmobnative", "intad_part_admob: loadError:" + errorCode);
                        // The failure is recorded and the listener is told, and with AdChain
                        // attached this moves on to the next loader.
                        setFailed(true);
                        if (listener != null)
                            listener.onFailed();
                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        Log.d("partadmobnative", "onAdClicked: ");
                        // Per-placement settings decide whether a click removes the ad and whether
                        // the click listener is told.
                        if (shouldRemoveOnClick()) {
                            container.removeAllViews();
                        }
                        // The click callback runs one second later on the container's thread and
                        // checks the listener only then, so a listener cleared during the delay
                        // gets nothing.
                        container.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (clickListener != null && shouldNotifyClick())
                                    clickListener.onClick();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Log.d("partadmobnative", "onAdOpened: ");
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        Log.d("partadmobnative", "onAdImpression: ");
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Log.d("partadmobnative", "onAdClosed: ");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        Log.d("partadmobnative", "onAdLeftApplication: ");
                    }
                }).build();

        // Posting to the main looper makes loadAd run on the UI thread, whichever thread called
        // load.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("partadmobnative", "intad_part_admob: request");
                loader.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Binds the asset views of the inflated layout to the ad, and the layout must contain all five
     * ids used here.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // Set the media view.
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) adView.getHeadlineView())
                .setText(nativeAd.getHeadline());

        // A missing body or call-to-action hides its view with INVISIBLE, which keeps its space,
        // while a missing icon uses GONE and collapses it.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView())
                    .setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((TextView) adView.getCallToActionView())
                    .setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // The ad is linked to the view only after every asset view is filled.
        adView.setNativeAd(nativeAd);

    }


    @Override
    public void setLoadListener(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public String getPlacement() {
        return "admob_native";
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    protected int getTimeoutSeconds() {
        // The value is in seconds for AdLoader.startTimeout, so a stored 20 makes the timeout
        // thread sleep 20000 ms.
        int time = AdSettings.getTimeout(context, getPlacement());
        Log.d("partadmobnative", "getTimeOutTime: " + time);
        return time;
    }

    /**
     * A stored value above zero turns the behaviour on, and zero or below leaves it off, as in the
     * base class.
     */
    @Override
    protected boolean shouldRemoveOnClick() {
        return AdSettings.getClearViewOnShow(context, getPlacement()) > 0;
    }

    @Override
    protected boolean shouldNotifyClick() {
        return AdSettings.getCallbackOnShow(context, getPlacement()) > 0;
    }
}
