/*
 * Exercises the ad layer under Robolectric. The tests steer rates, timeouts and the user gate by
 * editing the JSON that AdConfig.load returns, use InterstitialRules through its stored
 * preferences, and observe network requests by counting log lines with ShadowLog. EffectManager
 * and AdConfig keep singletons that outlive a test in this run, so they are cleared by reflection
 * before and after each test. The waterfall test follows one flow: the share screen counts a save
 * and requests native ads, then the editor, with its enter rate forced to 100, runs the banner and
 * interstitial waterfalls.
 */
package com.velsania.blendeffect.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.velsania.blendeffect.activity.ShareActivity;
import com.velsania.blendeffect.ads.loader.BannerAd;
import com.velsania.blendeffect.ads.loader.BaseAd;
import com.velsania.blendeffect.application.SquareBlendApplication;
import com.velsania.blendeffect.effect.cut.CutSpiralActivity;
import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.utils.PrefUtils;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    /** These singletons outlive a test here (one class loader for the run), unlike in a process. */
    private static void resetStatics() throws Exception {
        // Reflection reaches the private static fields. Nulling them makes the next getInstance or
        // load build afresh, so one test's edits to the config object do not reach the next.
        for (Field f : new Field[]{EffectManager.class.getDeclaredField("instance"), AdConfig.class.getDeclaredField("root")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static long logs(String tag, String msg) {
        // Counts exact message matches, so a unit requested twice counts twice.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    private File photo() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A solid colour so the PNG decodes to real content for the share screen and the editor.
        bmp.eraseColor(0xff3366cc);
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The share screen counts a save and runs the native ad chain; the editor then runs the banner
     * waterfall and, on an entry that hits the rate, the interstitial waterfall: every unit is tried
     * once as each gets no fill.
     */
    @Test
    public void adsRunThroughTheirWaterfalls() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // No save has happened yet, so no interstitial may have been requested.
        assertEquals(0, logs("partadmob", "intad_part_admob: request")); // no save yet at start

        File photo = photo();
        Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class).putExtra("uri", photo.getPath())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, InterstitialRules.getSaveCount());
        // Two requests and two load errors with AdMob code 3, which is no fill: each of two native
        // units is tried once and neither fills.
        assertEquals(2, logs("partadmobnative", "intad_part_admob: request"));
        assertEquals(2, logs("partadmobnative", "intad_part_admob: loadError:3"));

        // Rate 100 makes the editor's entry always hit, so the interstitial waterfall runs.
        AdConfig.load(app).getJSONObject("settings").put("ENterIn_Rate", 100);
        Intent edit = new Intent(app, CutSpiralActivity.class).setData(Uri.fromFile(photo)).putExtra("SelName", "Drip");
        Robolectric.buildActivity(CutSpiralActivity.class, edit).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, logs("partadmobbanner", "bannerad_part_admob: request"));
        assertEquals(2, logs("partadmobbanner", "bannerad_part_admob: loadError:3"));
        assertEquals(2, logs("partadmob", "intad_part_admob: request"));
        assertEquals(2, logs("partadmob", "intad_part_admob: loadError:3"));
        assertEquals(2, logs("FirebaseAnalytics", "AD_all_request_new"));
        // The interstitial request is tagged with the enter placement.
        assertEquals("enter", InterstitialManager.placement);
    }

    /** A banner loaded again before its first timeout (the show callback restarts the waterfall) times out from the new load. */
    @Test
    public void aReloadedBannerTimesOutFromItsNewLoad() throws Exception {
        // Timeout 2. The first start at t=0 would fail at t=2, but the restart at t=1 moves the
        // deadline to t=3. So no failure is counted at t=2.5, and exactly one by t=3.5.
        AdConfig.load(app).getJSONObject("networks").getJSONObject("admob_banner").put("timeout", 2);
        BannerAd banner = new BannerAd(app, "unit", new FrameLayout(app));
        int[] failures = {0};
        BaseAd.AdListener listener = new BaseAd.AdListener() {
            public void onLoaded() { }
            public void onFailed() { failures[0]++; }
        };
        banner.setListener(listener);
        banner.startTimeout();
        Thread.sleep(1000);
        banner.setListener(listener);
        banner.startTimeout();
        Thread.sleep(1500);
        // The sleeps pass real time; idling the main looper then delivers whatever the timeout
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, failures[0]);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures[0]);
    }

    /** Allinter_user: 3 admits everyone, 1 only users new today, 2 only the others, anything else no one. */
    @Test
    public void userGateFollowsConfig() throws Exception {
        JSONObject settings = AdConfig.load(app).getJSONObject("settings");
        // Each row is {Allinter_user, new today as 1 or 0, expected eligibility}; for example {2,
        // 0, 1} means mode 2 admits a user who is not new today.
        int[][] cases = {{3, 1, 1}, {3, 0, 1}, {1, 1, 1}, {1, 0, 0}, {2, 1, 0}, {2, 0, 1}, {0, 1, 0}, {4, 0, 0}};
        for (int[] c : cases) {
            settings.put("Allinter_user", c[0]);
            SquareBlendApplication.newUserToday = c[1] == 1;
            // The message names the failing row, such as 2/0.
            assertEquals(c[0] + "/" + c[1], c[2] == 1, InterstitialRules.isUserEligible());
        }
    }

    /** 60 s between shows, at most 5 shows a day, and none before the first save. */
    @Test
    public void showGatesFollowStoredTimesAndCounts() {
        // With no stored show time, the interval counts as elapsed.
        assertTrue(InterstitialRules.isIntervalElapsed());
        InterstitialRules.recordShowTime();
        assertFalse(InterstitialRules.isIntervalElapsed());
        // A show stored 61 s ago clears the 60 s interval.
        PrefUtils.putString(app, "intad_config", "lastshowtime", "" + (System.currentTimeMillis() - 61000));
        assertTrue(InterstitialRules.isIntervalElapsed());

        // A count under another day's key does not count today. Four increments leave today at 4,
        // still under 5, and the fifth reaches the cap.
        PrefUtils.putString(app, "intad_config", "showcount_2020-01-01", "9");
        for (int i = 0; i < 4; i++) {
            InterstitialRules.incrementShowCount();
        }
        assertTrue(InterstitialRules.isUnderMaxCount());
        InterstitialRules.incrementShowCount();
        assertFalse(InterstitialRules.isUnderMaxCount());

        // Without a save, no interstitial may show; one save is enough.
        assertFalse(InterstitialRules.isFirstShowReached());
        InterstitialRules.incrementSaveCount();
        assertTrue(InterstitialRules.isFirstShowReached());
    }

    /** A rate of 100 always hits, 0 never; a negative rate (not plain digits) never hits. */
    @Test
    public void rateRolls() throws Exception {
        JSONObject settings = AdConfig.load(app).getJSONObject("settings");
        // Repeated 50 times because the rate is a random roll: 100 must hit and 0 must miss on
        // every try.
        for (int i = 0; i < 50; i++) {
            settings.put("BackIn_Rate", 100);
            settings.put("ENterIn_Rate", 0);
            assertTrue(InterstitialRules.isBackRateHit());
            assertFalse(InterstitialRules.isEnterRateHit());
            // A negative rate must never hit.
            settings.put("BackIn_Rate", -100);
            assertFalse(InterstitialRules.isBackRateHit());
        }
    }
}
