package com.velsania.blendeffect.effect.cut;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a copy of a bitmap under a key, so it outlives the caller recycling its own.
 */
public class BitmapCache {

    private static final Map<String, Bitmap> cache = new HashMap<>();

    public static synchronized void cacheBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap.copy(bitmap.getConfig(), true));
    }

    /** Null when nothing is cached under the key. */
    public static synchronized Bitmap getCachedBitmap(String key) {
        return cache.get(key);
    }
}
