/*
 * Every type, "admob" or unknown, gives an AdmobNativeLoader, and a null type makes the string
 * switch throw NullPointerException.
 */
package com.velsania.blendeffect.ads.loader2;

import android.content.Context;
import android.view.ViewGroup;

public class AdFactory {

    public static AdLoader create(Context context, String type, String adUnitId, ViewGroup container) {
        switch (type) {
            case "admob":
            default:
                return new AdmobNativeLoader(context, adUnitId, container);
        }
    }

}
