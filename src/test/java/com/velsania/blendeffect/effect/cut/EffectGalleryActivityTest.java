/*
 * Robolectric tests of the effect gallery screen run against the local EffectServer, whose failing
 * switch makes the online list fetch or a download fail. Before each test the server is started
 * and set to succeed, and the EffectManager's static instance field is nulled, so no fetched
 * online group carries over. Fetches and downloads complete on other threads, so waitFor
 * alternates real sleeps with main-looper runs; loadedAllPage and itemAt then hand back the All
 * page and a laid-out item. The tests follow the online group from tabs and pages, through
 * load-more retries, to a download that requests storage permission and opens the photo picker.
 */
package com.velsania.blendeffect.effect.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velsania.blendeffect.EffectServer;
import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.effect.spiral.EffectOnlineRes;
import com.velsania.blendeffect.gallery.view.GalleryActivity;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kada.cutcut.cutpaste.cutout.photo.R;

@RunWith(RobolectricTestRunner.class)
public class EffectGalleryActivityTest {

    @Before
    public void setUp() throws Exception {
        EffectServer.start();
        EffectServer.setFailing(false);
        resetEffectManager();
    }

    @After
    public void tearDown() {
        // Leaves the server succeeding for whatever test runs next.
        EffectServer.setFailing(false);
    }

    /** The singleton outlives a test here (one class loader for the run), unlike in a process. */
    static void resetEffectManager() throws Exception {
        Field instance = EffectManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulls the private static field named instance, dropping the singleton with its online
        // list; the null target works because the field is static.
        instance.set(null, null);
    }

    /** Scrolls the list to the item, as a user does, and returns its view. */
    static View itemAt(RecyclerView list, int position) {
        // The item must be laid out, or findViewHolderForAdapterPosition returns null; scrolling
        // and then running the looper lays it out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 100 rounds of a 100 ms real sleep, about 10 seconds. The sleep lets other
        // threads progress, and idle runs what they posted to the main thread; a condition that is
        // already true costs no sleep.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false when the rounds run out.
        assertTrue(condition.getAsBoolean());
    }

    /** The groups become tabs and pages of effect cards, the online group among them. */
    @Test
    public void galleryShowsGroupsAsTabsAndPages() throws Exception {
        EffectGalleryActivity activity = Robolectric.buildActivity(EffectGalleryActivity.class).setup().get();
        RecyclerView tabs = activity.findViewById(R.id.recyclerview_top);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Waits for three tabs, All first and Online last; the child count also waits for them to
        // be laid out.
        waitFor(() -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 3 && tabs.getChildCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("All", ((TextView) tabs.getChildAt(0).findViewById(R.id.txt_main)).getText().toString());
        assertEquals("Online", ((TextView) tabs.getChildAt(2).findViewById(R.id.txt_main)).getText().toString());
        assertEquals(3, pager.getAdapter().getCount());
        RecyclerView all = pager.getChildAt(0).findViewById(R.id.recyclerview);
        // The All page has seven cards, and the last one, at position 6, shows the no-more footer.
        assertEquals(7, all.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, itemAt(all, 6).findViewById(R.id.txt_nomore).getVisibility());

        // Tapping the Online tab moves the pager to its page, index 2.
        tabs.getChildAt(2).findViewById(R.id.txt_main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }

    /** After a failed start "load more" fetches again: a failure toasts, a success adds the online tab. */
    @Test
    public void loadMoreRetriesTheOnlineFetch() throws Exception {
        EffectServer.setFailing(true);
        EffectGalleryActivity activity = Robolectric.buildActivity(EffectGalleryActivity.class).setup().get();
        RecyclerView tabs = activity.findViewById(R.id.recyclerview_top);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // With the fetch failing, only two tabs appear, and position 4 of the All page is the
        // load-more footer.
        waitFor(() -> tabs.getAdapter() != null && tabs.getChildCount() == 2 && pager.getChildCount() > 0);
        RecyclerView all = pager.getChildAt(0).findViewById(R.id.recyclerview);
        View loadMore = itemAt(all, 4).findViewById(R.id.txt_load_more);
        assertEquals(View.VISIBLE, loadMore.getVisibility());

        loadMore.performClick();
        // Advances the main clock 2 seconds so delayed work from the click runs before the wait on
        // the network result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> "Bad Network,Please Try Again".equals(ShadowToast.getTextOfLatestToast()));
        // A failed retry leaves the tab count at two.
        assertEquals(2, tabs.getAdapter().getItemCount());

        EffectServer.setFailing(false);
        // The footer is looked up again, since the list may have rebound its views.
        itemAt(all, 4).findViewById(R.id.txt_load_more).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> tabs.getChildCount() == 3);
        assertEquals(3, pager.getAdapter().getCount());
    }

    /** An online card downloads with the ring's progress, then asks for storage and opens the photo picker. */
    @Test
    public void onlineEffectDownloadsThenOpensPhotoPicker() throws Exception {
        EffectGalleryActivity activity = Robolectric.buildActivity(EffectGalleryActivity.class).setup().get();
        RecyclerView all = loadedAllPage(activity);
        View ring = activity.findViewById(R.id.download_progressBar);
        RingProgressBar progress = activity.findViewById(R.id.progress_bar_dl);
        // Position 4 is the OnlineDrip card; the ring shows at 0 as soon as it is tapped.
        itemAt(all, 4).findViewById(R.id.imgView).performClick();
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(0, progress.getProgress());

        // A permission request appears only after the download; by then the ring is hidden at 100.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(View.GONE, ring.getVisibility());
        assertEquals(100, progress.getProgress());
        EffectOnlineRes res = (EffectOnlineRes) EffectManager.getInstance().getGroupItemByName("OnlineDrip");
        assertTrue(res.isDownloaded());
        // Robolectric records the permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        String[] perms = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(perms);
        // The result is delivered by hand, with request code 0 and both permissions granted. Only
        // then does the picker open with the editor nested for OnlineDrip.
        activity.onRequestPermissionsResult(0, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), picker.getComponent().getClassName());
        Intent editor = picker.getParcelableExtra("next_activity_intent");
        assertEquals(CutSpiralActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("OnlineDrip", editor.getStringExtra("SelName"));
        // The click is also logged under the FirebaseAnalytics tag with the effect's name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.equals("EffectTemplateClick_Online_new Bundle[{df=OnlineDrip}]")));
    }

    /** A failed download takes the ring away and opens nothing. */
    @Test
    public void failedDownloadHidesRing() throws Exception {
        EffectGalleryActivity activity = Robolectric.buildActivity(EffectGalleryActivity.class).setup().get();
        RecyclerView all = loadedAllPage(activity);
        View ring = activity.findViewById(R.id.download_progressBar);
        // Failing is switched on after the pages have loaded, so only the download of
        // OnlineDouble, at position 5, fails.
        EffectServer.setFailing(true);
        itemAt(all, 5).findViewById(R.id.imgView).performClick();
        assertEquals(View.VISIBLE, ring.getVisibility());
        waitFor(() -> ring.getVisibility() == View.GONE);
        assertFalse(((EffectOnlineRes) EffectManager.getInstance().getGroupItemByName("OnlineDouble")).isDownloaded());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static RecyclerView loadedAllPage(EffectGalleryActivity activity) throws Exception {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        // Runs the looper once more so the pager's first page is laid out before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return pager.getChildAt(0).findViewById(R.id.recyclerview);
    }
}
