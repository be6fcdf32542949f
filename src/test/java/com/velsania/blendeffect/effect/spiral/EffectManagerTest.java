/*
 * Tests EffectManager's lookups by name after it fetches online resources from the local
 * EffectServer. setUp starts the server in non-failing mode, clears the singleton by reflection so
 * every test builds a fresh manager, and registers an observer that records each notification.
 * fetch calls getOnlineRes, checks that the manager reports it is in progress, then pumps the main
 * looper until a new notification arrives and checks that it has finished.
 */
package com.velsania.blendeffect.effect.spiral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsania.blendeffect.EffectServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EffectManagerTest {

    private final List<Object> notices = new ArrayList<>();
    private EffectManager manager;

    @Before
    public void setUp() throws Exception {
        EffectServer.start();
        EffectServer.setFailing(false);
        // The singleton outlives a test here (one class loader for the run), unlike in a process.
        Field instance = EffectManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its receiver. The next getInstance call then
        // creates a new manager.
        instance.set(null, null);
        manager = EffectManager.getInstance();
        // A null argument is recorded as "ok", so every notification adds one entry, whatever it
        // carries.
        manager.addObserver((o, arg) -> notices.add(arg == null ? "ok" : arg));
    }

    @After
    public void tearDown() {
        // The server's failing flag is shared state, so it is turned off again after each test.
        EffectServer.setFailing(false);
    }

    private void fetch(String suffix) throws InterruptedException {
        int before = notices.size();
        manager.getOnlineRes(suffix);
        // Checked straight after the call, before any looper pumping, so the fetch must still be
        // running.
        assertTrue(manager.inPorcess);
        // At most 100 rounds of 100 ms, about 10 s, until one notification has been added.
        for (int i = 0; i < 100 && notices.size() == before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(manager.inPorcess);
    }

    /** Names map to the group, the index in the simple list and the effect; unknown names to 0, 0 and null. */
    @Test
    public void lookupsByName() throws Exception {
        fetch("");
        assertEquals(0, manager.getGroupIndexByName("Double"));
        assertEquals(1, manager.getGroupIndexByName("OnlineDouble"));
        // An unknown name also gives 0, the same as the first group, so 0 alone does not prove a
        // match.
        assertEquals(0, manager.getGroupIndexByName("nothing"));

        assertEquals(1, manager.getSimpleItemIndexByName("Gallery"));
        // OnlineDouble sits at index 7 of the simple list, after the built-in entries such as
        // Gallery at 1.
        assertEquals(7, manager.getSimpleItemIndexByName("OnlineDouble"));
        assertEquals(0, manager.getSimpleItemIndexByName("nothing"));

        assertEquals(EffectRes.Type.DoubleExposure, manager.getGroupItemByName("Double").getType());
        assertEquals("Online", manager.getGroupItemByName("OnlineDouble").getGroupname());
        // An unknown name gives null from getGroupItemByName, unlike the index lookups, which fall
        // back to 0.
        assertNull(manager.getGroupItemByName("nothing"));
    }
}
