/*
 * Sends Firebase Analytics events, sometimes with one string parameter and sometimes with the
 * event name suffixed "_new" or "_old" from SquareBlendApplication.newUserToday. The overloads
 * without a context use SquareBlendApplication.getAppContext(), which is only set once the
 * application's onCreate has run. Every variant that takes a parameter goes through logMap, which
 * copies the map into a Bundle and uses the application context when it is given null.
 */
package com.velsania.blendeffect.analytics;

import android.content.Context;
import android.os.Bundle;

import com.velsania.blendeffect.application.SquareBlendApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsLogger {

    public static void logEvent(String eventname) {
        logEvent(SquareBlendApplication.getAppContext(), eventname);
    }

    public static void logEvent(Context context, String eventname) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventname, null);
    }

    public static void logEventWithVersion(String eventname) {
        logEventWithVersion(SquareBlendApplication.getAppContext(), eventname);
    }

    /**
     * The suffix is picked at each call, so "Homepage" is logged as "Homepage_new" while
     * newUserToday is true and as "Homepage_old" otherwise.
     */
    public static void logEventWithVersion(Context context, String eventname) {
        String versionStr = "_old";
        if (SquareBlendApplication.newUserToday) {
            versionStr = "_new";
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventname + versionStr, null);
    }

    public static void logParamEvent(Context context, String eventname, String paramname, String paramvalue) {
        logParamEventWithFlag(context, eventname, paramname, paramvalue, false);
    }

    /**
     * Builds a one-entry map and sends it under the suffixed name. A null context is accepted
     * because logMap falls back to the application context, and the gallery screen relies on this
     * by passing null.
     */
    public static void logParamEventWithFlag(Context context, String eventname, String paramname, String paramvalue, boolean b) {
        String versionStr = "_old";
        if (SquareBlendApplication.newUserToday) {
            versionStr = "_new";
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put(paramname, paramvalue);
        logMap(context, eventname + versionStr, map);
    }

    /**
     * Logs under the exact event name with no suffix, and drops the event without a trace when the
     * context is null.
     */
    public static void logParam(Context context, String eventname, String paramname, String paramvalue) {
        if(context != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(paramname, paramvalue);
            logMap(context, eventname, map);
        }
    }

    /**
     * The suffix is worked out before the null check, but nothing is sent when the context is
     * null.
     */
    public static void logParamIfContext(Context context, String eventname, String paramname, String paramvalue) {
        String versionStr = "_old";
        if (SquareBlendApplication.newUserToday) {
            versionStr = "_new";
        }

        if(context != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(paramname, paramvalue);
            logMap(context, eventname + versionStr, map);
        }
    }

    /**
     * Sends the map as the event's parameters. Callers without a context pass null and get the
     * application context.
     */
    private static void logMap(Context context, String eventname, Map<String, String> map) {
        Bundle bundle = new Bundle();
        // Every entry becomes a string extra; the callers here always pass a map with one key.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        FirebaseAnalytics.getInstance(context != null ? context : SquareBlendApplication.getAppContext()).logEvent(eventname, bundle);
    }
}
