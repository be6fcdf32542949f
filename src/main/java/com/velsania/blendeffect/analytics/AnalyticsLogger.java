package com.velsania.blendeffect.analytics;

import android.content.Context;

import com.velsania.blendeffect.application.SquareBlendApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsLogger {

    /**
     * Uses the application context, so it has none to pass before SquareBlendApplication.onCreate
     * has run.
     */
    public static void logEvent(String eventname) {
        logEvent(SquareBlendApplication.getAppContext(), eventname);
    }

    /**
     * Fetches the FirebaseAnalytics instance for the given context on every call.
     */
    public static void logEvent(Context context, String eventname) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.a(eventname, null);
    }

    public static void logEventWithVersion(String eventname) {
        logEventWithVersion(SquareBlendApplication.getAppContext(), eventname);
    }

    /**
     * The suffix splits events by newUserToday. For example, "Homepage" becomes "Homepage_new" for
     * a user first seen today and "Homepage_old" otherwise.
     */
    public static void logEventWithVersion(Context context, String eventname) {
        String versionStr = "_old";
        if (SquareBlendApplication.newUserToday) {
            versionStr = "_new";
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.a(eventname + versionStr, null);
    }

    public static void logParamEvent(Context context, String eventname, String paramname, String paramvalue) {
        logParamEventWithFlag(context, eventname, paramname, paramvalue, false);
    }

    public static void logParamEventWithFlag(Context context, String eventname, String paramname, String paramvalue, boolean b) {
        String versionStr = "_old";
        if (SquareBlendApplication.newUserToday) {
            versionStr = "_new";
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put(paramname, paramvalue);
    }

    public static void logParam(Context context, String eventname, String paramname, String paramvalue) {
        if(context != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(paramname, paramvalue);
        }
    }

    public static void logParamIfContext(Context context, String eventname, String paramname, String paramvalue) {
        String versionStr = "_old";
        if (SquareBlendApplication.newUserToday) {
            versionStr = "_new";
        }

        if(context != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(paramname, paramvalue);
        }
    }
}
