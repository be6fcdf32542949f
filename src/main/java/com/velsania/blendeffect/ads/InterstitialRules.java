package com.velsania.blendeffect.ads;

import android.content.Context;

import com.velsania.blendeffect.ads.AdSettings;
import com.velsania.blendeffect.application.SquareBlendApplication;
import com.velsania.blendeffect.utils.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class InterstitialRules {

    private static Context getAppContext() {
        return SquareBlendApplication.getAppContext();
    }

    /**
     * A config value of 3 admits everyone, 1 only users new today, and 2 only the others. Any
     * other value blocks.
     */
    public static boolean isUserEligible() {
        int firstInter = AdSettings.getConfigInt("Allinter_user");
        if(firstInter== 3)
        {
            return true;
        }else if(firstInter== 1) {
            return SquareBlendApplication.newUserToday;
        }else if(firstInter== 2) {
            return !SquareBlendApplication.newUserToday;
        }
        return false;
    }

    public static boolean isIntervalElapsed() {
        int intervalSecs = AdSettings.getConfigInt("Allinter_showtimes");
        long lastTime = getLastShowTime();
        long now = System.currentTimeMillis();
        // With an interval of 30 and the last show at T, this is true from T+30000 ms. A missing
        // stored time reads as 0, so the first check passes.
        return (now - lastTime - intervalSecs * 1000) >= 0;
    }

    public static long getLastShowTime() {
        String et = PrefUtils.getString(getAppContext(), "intad_config", "lastshowtime");
        long t = 0;
        // A missing or unparsable value counts as never shown.
        try { t = Long.parseLong(et); } catch (Exception e) {}
        return t;
    }

    public static void recordShowTime() {
        long t = System.currentTimeMillis();
        String value = "" + t;
        PrefUtils.putString(getAppContext(), "intad_config", "lastshowtime", value);
    }

    public static boolean isUnderMaxCount() {
        int maxTimes = AdSettings.getConfigInt("Allinter_maxcount");
        int savedCount = getShowCount();
        // A max of 0 blocks shows from the start of each day.
        return (savedCount < maxTimes);
    }

    public static int getShowCount() {
        String key = getDailyCountKey();
        String et = PrefUtils.getString(getAppContext(), "intad_config", key);
        int v = 0;
        try {
            v = Integer.parseInt(et);
        } catch (Exception e) {
        }
        return v;
    }

    public static void incrementShowCount() {
        int savedCount = getShowCount();
        savedCount++;
        String value = "" + savedCount;
        String key = getDailyCountKey();
        PrefUtils.putString(getAppContext(), "intad_config", key, value);
    }

    /**
     * Shows wait until the saved count reaches the configured minimum. A minimum of 0 never
     * blocks.
     */
    public static boolean isFirstShowReached() {
        int minFirstTime = AdSettings.getConfigInt("AllInter_firstshow");
        int sc = getSaveCount();
        return (sc >= minFirstTime);
    }

    public static int getSaveCount() {
        String et = PrefUtils.getString(getAppContext(), "intad_config", "savecount");
        int v = 0;
        try {
            v = Integer.parseInt(et);
        } catch (Exception e) {
        }
        return v;
    }

    public static void incrementSaveCount() {
        int savedCount = getSaveCount();
        savedCount++;
        String value = "" + savedCount;
        PrefUtils.putString(getAppContext(), "intad_config", "savecount", value);
    }

    public static boolean isBackRateHit() {
        int brtime = 100;
        int brrate = AdSettings.getConfigInt("BackIn_Rate");
        String note = "" + brrate;
        return rollPercent(brtime, note);
    }

    public static boolean isEnterRateHit() {
        int entime = 100;
        int enrate = AdSettings.getConfigInt("ENterIn_Rate");
        String enote = "" + enrate;
        return rollPercent(entime, enote);
    }

    public static boolean isNumeric(String str) {
        if (str != null) {
            return str.matches("^\\d+$");
        }
        return false;
    }

    public static Boolean rollPercent(int time, String note) {
        // Only plain digit strings count, so a negative rate fails the pattern and always returns
        // false. Rates of 100 or more always hit.
        if(isNumeric(note)) {
            // random is uniform in 1..time. With time 100 and note "30", 30 of the 100 values hit.
            int random = new Random().nextInt(time) + 1;
            if (random <= Integer.parseInt(note)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static String getDailyCountKey() {
        long time = System.currentTimeMillis();
        // Keyed by local date, so each new day reads a fresh key and the count starts at 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String format2 = format.format(new Date(time));
        return "showcount_" + format2;
    }
}
