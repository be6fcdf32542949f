package com.velsania.blendeffect.ads;

import android.content.Context;

import com.velsania.blendeffect.application.SquareBlendApplication;

import org.json.JSONObject;

/**
 * Numbers from assets/ad_config.json: the interstitial rules under "settings" and, per ad network
 * key such as "admob_banner", the values under "networks".
 */
public class AdSettings {

    // A missing key reads as 0.
    public static int getConfigInt(String key) {
        JSONObject settings = AdConfig.load(SquareBlendApplication.getAppContext()).optJSONObject("settings");
        return settings == null ? 0 : settings.optInt(key, 0);
    }

    // Seconds before a load counts as failed; 35 when not configured.
    public static int getTimeout(Context context, String key) {
        return getNetworkInt(context, key, "timeout", 35);
    }

    public static int getClearViewOnShow(Context context, String key) {
        return getNetworkInt(context, key, "clearview", 0);
    }

    public static int getCallbackOnShow(Context context, String key) {
        return getNetworkInt(context, key, "callback", 0);
    }

    private static int getNetworkInt(Context context, String key, String name, int def) {
        JSONObject networks = AdConfig.load(context).optJSONObject("networks");
        JSONObject network = networks == null ? null : networks.optJSONObject(key);
        return network == null ? def : network.optInt(name, def);
    }
}
