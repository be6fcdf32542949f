/*
 * Reads assets/ad_config.json once into a shared JSONObject and turns the array under "slots" for
 * a given slot into a list of (type, id) entries in array order. getInstance gets the cached root
 * from load and builds a fresh AdConfig on each call. AdSettings reads the same root through load,
 * so both work from one parse.
 */
package com.velsania.blendeffect.ads;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad units of one slot, in waterfall order, read from assets/ad_config.json.
 */
public class AdConfig {

    /**
     * Set by the first load call; later calls return it unchanged, including the empty object left
     * after a failed read.
     */
    private static JSONObject root;

    private final List<AdConfigEntry> entries = new ArrayList<>();

    private AdConfig(JSONArray units) {
        if (units == null) {
            return;
        }
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            // optString yields an empty string for a missing "type" or "id".
            entries.add(new AdConfigEntry(unit.optString("type"), unit.optString("id")));
        }
    }

    // An unknown slot gives an empty list.
    public static AdConfig getInstance(Context context, String slot) {
        JSONObject slots = load(context).optJSONObject("slots");
        // A missing "slots" object or slot key passes null, which the constructor turns into an
        // empty list.
        return new AdConfig(slots == null ? null : slots.optJSONArray(slot));
    }

    public List<AdConfigEntry> getEntries() {
        return entries;
    }

    /**
     * The asset is parsed once; an unreadable one counts as empty.
     */
    static synchronized JSONObject load(Context context) {
        if (root == null) {
            try (InputStream in = context.getAssets().open("ad_config.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                root = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                root = new JSONObject();
            }
        }
        return root;
    }

    public static class AdConfigEntry {
        private final String type;
        private final String adUnitId;

        AdConfigEntry(String type, String adUnitId) {
            this.type = type;
            this.adUnitId = adUnitId;
        }

        public String getType() {
            return type;
        }

        public String getAdUnitId() {
            return adUnitId;
        }
    }
}
