/*
 * Covers the Application's start-up and the launcher splash. It checks the first-install version
 * and first date stored in SharedPreferences, the newUserToday and memory-class flags, and the
 * splash's timed move to the effect gallery. Several tests call onCreate again on the same
 * Application, after setting preferences or shadow values, to run its start-up logic against them.
 */
package com.velsania.blendeffect.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velsania.blendeffect.activity.HomeActivity;
import com.velsania.blendeffect.effect.cut.EffectGalleryActivity;
import com.velsania.blendeffect.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SquareBlendApplicationTest {

    private static String today() {
        // Default-locale yyyy-MM-dd, the same shape the stored firstdate takes.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The manifest's Application has run; the launcher's splash then opens the effect gallery. */
    @Test
    public void startRunsApplicationThenSplashThenEffectGallery() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SquareBlendApplication);
        assertEquals(app, SquareBlendApplication.getAppContext());
        // On a fresh install, the version is stored as "0" and today is stored as the first date,
        // which makes the user new today.
        assertEquals("0", PrefUtils.getString(app, "version_help", "first_install_version"));
        assertEquals(today(), PrefUtils.getString(app, "temp", "firstdate"));
        assertTrue(SquareBlendApplication.newUserToday);
        assertNotNull(SquareBlendApplication.adManager);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The splash logs Inapp with the _new suffix because the user is new today.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("Inapp_new")));
        // The splash waits 1.8 s: at 1.0 s it is still up, and by 1.9 s it has finished and
        // started the gallery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(home.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EffectGalleryActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(EffectGalleryActivity.class, next).setup();
        // The gallery's Homepage event also carries _new.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("Homepage_new")));
    }

    /** Back on the splash before its 1.8 s leaves the app: the gallery does not open after all. */
    @Test
    public void backOnTheSplashOpensNothing() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Back at 1.0 s, then the splash is destroyed; idling 2 s more passes the 1.8 s mark, and
        // still nothing starts.
        home.get().onBackPressed();
        home.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    /** Memory class in MB: <=32 low, 33..63 mid, >=64 high. */
    @Test
    public void memoryFlagsFollowMemoryClass() {
        SquareBlendApplication app = (SquareBlendApplication) RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Each row is {memory class in MB, low, mid, high}: 32 is low, 33 and 63 are mid, 64 is
        // high.
        int[][] cases = {{32, 1, 0, 0}, {33, 0, 1, 0}, {63, 0, 1, 0}, {64, 0, 0, 1}};
        for (int[] c : cases) {
            // Only mid is cleared before each pass; low and high keep the previous pass's values,
            // so the asserts also require onCreate to clear them.
            SquareBlendApplication.midMemoryDevice = false;
            shadowOf(am).setMemoryClass(c[0]);
            app.onCreate();
            assertEquals("low " + c[0], c[1] == 1, SquareBlendApplication.lowMemoryDevice);
            assertEquals("mid " + c[0], c[2] == 1, SquareBlendApplication.midMemoryDevice);
            assertEquals("high " + c[0], c[3] == 1, SquareBlendApplication.highMemoryDevice);
        }
    }

    /** A user is new on the day of the first launch only; the first date is never overwritten. */
    @Test
    public void firstDateMakesNewUserOnlyOnThatDay() {
        SquareBlendApplication app = (SquareBlendApplication) RuntimeEnvironment.getApplication();
        PrefUtils.putString(app, "temp", "firstdate", "2020-01-01");
        SquareBlendApplication.newUserToday = false; // a new process
        app.onCreate();
        // An earlier stored date makes the user not new, and onCreate keeps that date.
        assertFalse(SquareBlendApplication.newUserToday);
        assertEquals("2020-01-01", PrefUtils.getString(app, "temp", "firstdate"));

        // With today's date stored, the same onCreate marks the user new.
        PrefUtils.putString(app, "temp", "firstdate", today());
        app.onCreate();
        assertTrue(SquareBlendApplication.newUserToday);
    }

    /** The version of the first install is kept over upgrades; an empty value counts as none. */
    @Test
    public void firstInstallVersionIsKept() {
        Context app = RuntimeEnvironment.getApplication();
        PrefUtils.putString(app, "version_help", "first_install_version", "7");
        // A stored first-install version survives a later run.
        VersionHelper.recordFirstInstallVersion(app);
        assertEquals("7", PrefUtils.getString(app, "version_help", "first_install_version"));
        PrefUtils.putString(app, "version_help", "first_install_version", "");
        // An empty value is treated as unset and replaced with "0".
        VersionHelper.recordFirstInstallVersion(app);
        assertEquals("0", PrefUtils.getString(app, "version_help", "first_install_version"));
    }
}
