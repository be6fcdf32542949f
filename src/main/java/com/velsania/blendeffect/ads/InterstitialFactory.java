/*
 * Maps a configured ad type to an interstitial; every type value, known or not, yields an
 * AdmobInterstitial.
 */
package com.velsania.blendeffect.ads;

import android.content.Context;

public class InterstitialFactory {

    public static BaseInterstitial createInterstitial(Context ctx, String type, String adUnitId) {
        switch (type) {
            case "admob": default: return new AdmobInterstitial(ctx, adUnitId);
        }
    }
}
