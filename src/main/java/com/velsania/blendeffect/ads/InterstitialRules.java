/*
 * Stateless static checks that decide whether an interstitial may be shown, using remote settings
 * from AdSettings and counters stored as strings in the "intad_config" preferences. The audience,
 * interval, daily maximum and first-show gates are checked in that order by
 * InterstitialManager.showNext. The show time and daily count are written after each display. Any
 * stored value that is missing or fails to parse reads as 0.
 */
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

    public static boolean isUserEligible() {
        // A value of 3 admits everyone, 1 only when newUserToday is true, 2 only when it is false;
        // any other value, including 0, blocks all users.
        int userGroup = AdSettings.getConfigInt("Allinter_user");
        if(userGroup== 3)
        {
            return true;
        }else if(userGroup== 1) {
            return SquareBlendApplication.newUserToday;
        }else if(userGroup== 2) {
            return !SquareBlendApplication.newUserToday;
        }
        return false;
    }

    public static boolean isIntervalElapsed() {
        int intervalSecs = AdSettings.getConfigInt("Allinter_showtimes");
        long lastTime = getLastShowTime();
        long now = System.currentTimeMillis();
        // With an interval of 60, a last show at 1000000 ms and now at 1070000 ms, 1070000 -
        // 1000000 - 60000 = 10000 ≥ 0, so this passes; with no stored time lastTime is 0 and it
        // passes.
        return (now - lastTime - intervalSecs * 1000) >= 0;
    }

    public static long getLastShowTime() {
        String stored = PrefUtils.getString(getAppContext(), "intad_config", "lastshowtime");
        long lastShowTime = 0;
        // A missing or malformed value leaves 0, meaning no earlier show.
        try { lastShowTime = Long.parseLong(stored); } catch (Exception e) {}
        return lastShowTime;
    }

    public static void recordShowTime() {
        long now = System.currentTimeMillis();
        // Stored as decimal text because all counters in this preference file are strings.
        String value = "" + now;
        PrefUtils.putString(getAppContext(), "intad_config", "lastshowtime", value);
    }

    public static boolean isUnderMaxCount() {
        int maxTimes = AdSettings.getConfigInt("Allinter_maxcount");
        int savedCount = getShowCount();
        // A maximum of 0 blocks every show, since the count is at least 0 when read from a missing
        // key.
        return (savedCount < maxTimes);
    }

    public static int getShowCount() {
        // The key includes the current local date, so the count starts again from 0 when the day
        // changes.
        String key = getDailyCountKey();
        String stored = PrefUtils.getString(getAppContext(), "intad_config", key);
        int showCount = 0;
        try {
            showCount = Integer.parseInt(stored);
        } catch (Exception e) {
        }
        return showCount;
    }

    public static void incrementShowCount() {
        // Read, add one, then write back with no locking; the key is computed again after the
        // read.
        int savedCount = getShowCount();
        savedCount++;
        String value = "" + savedCount;
        String key = getDailyCountKey();
        PrefUtils.putString(getAppContext(), "intad_config", key, value);
    }

    public static boolean isFirstShowReached() {
        int minFirstTime = AdSettings.getConfigInt("AllInter_firstshow");
        int saveCount = getSaveCount();
        // With a threshold of 0 this passes from the start; with 3 it passes once
        // incrementSaveCount has stored 3 or more.
        return (saveCount >= minFirstTime);
    }

    public static int getSaveCount() {
        // Unlike the show count, this counter has no date in its key, so it is never reset by this
        // class.
        String stored = PrefUtils.getString(getAppContext(), "intad_config", "savecount");
        int saveCount = 0;
        try {
            saveCount = Integer.parseInt(stored);
        } catch (Exception e) {
        }
        return saveCount;
    }

    public static void incrementSaveCount() {
        int savedCount = getSaveCount();
        savedCount++;
        String value = "" + savedCount;
        PrefUtils.putString(getAppContext(), "intad_config", "savecount", value);
    }

    public static boolean isBackRateHit() {
        int range = 100;
        int rate = AdSettings.getConfigInt("BackIn_Rate");
        // The configured int is turned into text so rollPercent can check it with isNumeric.
        String rateText = "" + rate;
        return rollPercent(range, rateText);
    }

    public static boolean isEnterRateHit() {
        int range = 100;
        int rate = AdSettings.getConfigInt("ENterIn_Rate");
        String rateText = "" + rate;
        return rollPercent(range, rateText);
    }

    public static boolean isNumeric(String str) {
        if (str != null) {
            // Only non-empty strings of ASCII digits pass, so a negative rate such as "-5" makes
            // rollPercent return false.
            return str.matches("^\\d+$");
        }
        return false;
    }

    public static Boolean rollPercent(int range, String rate) {
        if(isNumeric(rate)) {
            // random is uniform in 1..range. With range 100 and rate "30", 30 of the 100 values hit.
            int random = new Random().nextInt(range) + 1;
            // A rate of 0 never hits, because random is at least 1; a rate of 100 or more always
            // hits.
            if (random <= Integer.parseInt(rate)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static String getDailyCountKey() {
        long time = System.currentTimeMillis();
        // Uses the device's default locale and time zone, so the day boundary follows the local
        // clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = format.format(new Date(time));
        return "showcount_" + date;
    }
}
