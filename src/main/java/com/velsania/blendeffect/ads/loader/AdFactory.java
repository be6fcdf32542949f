/*
 * Builds a banner for a configured ad type; every type value, known or not, yields a BannerAd.
 */
package com.velsania.blendeffect.ads.loader;

import android.content.Context;
import android.view.ViewGroup;

public class AdFactory {

    public static BaseAd createBanner(Context ctx, String type, String adUnitId, ViewGroup container) {
        switch (type) {
            case "admob": default: return new BannerAd(ctx, adUnitId, container);
        }
    }
}
