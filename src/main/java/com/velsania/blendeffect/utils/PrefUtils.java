package com.velsania.blendeffect.utils;

import android.content.Context;

/**
 * String values kept in a named SharedPreferences file.
 */
public class PrefUtils {

    // Returns null when the key was never written.
    public static String getString(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
