/*
 * Checks the sponsorpay hook through its whole life under Robolectric: the first initialize stores
 * it and posts a hook_initialized event, and a second initialize rebuilds it with the stored
 * appId. runHookAction then starts the offer wall, and removeHookFromDB removes the hook. The
 * StandIn must be started, pointed at and recording before initialize. Stopping it in finally
 * shuts it down even when an assertion fails.
 */
package com.dralatec.store.hooks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dralatec.example.ExampleAssets;
import com.dralatec.store.Dralatec;
import com.dralatec.store.StandIn;
import com.dralatec.store.events.HighwayHookInitializedEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HooksTest {

    @Test
    public void sponsorpayHookIsStoredRebuiltListedRunAndRemoved() throws Exception {
        StandIn standIn = new StandIn().start();
        try {
            standIn.pointSettings();
            standIn.recordEvents();
            HashMap<String, Object> params = new HashMap<>(Map.of("masterKey", "mk", "androidPublicKey", "pk", "customSecret", "cs"));
            // The same params map goes to both initialize calls. Its masterKey value "mk" turns up
            // later as pub1 in the offer wall params.
            Dralatec.initialize(new ExampleAssets(), params, Arrays.asList(new DralatecSponsorpay("app1")));
            assertEquals(Arrays.asList("sponsorpay"), HooksController.hooksProvidersNames());
            assertEquals(1, standIn.count(HighwayHookInitializedEvent.class));
            standIn.await("POST /fastlane", "hook_initialized", "\"appId\":\"app1\"");

            // a later start rebuilds the stored hook; the given one is not used
            Dralatec.initialize(new ExampleAssets(), params, Arrays.asList(new DralatecSponsorpay("app2")));
            assertEquals(2, standIn.count(HighwayHookInitializedEvent.class));
            synchronized (standIn.events) {
                // reduce((a, b) -> b) keeps the last matching event, so this reads the event from
                // the second initialize and not the first.
                Object last = standIn.events.stream().filter(e -> e instanceof HighwayHookInitializedEvent).reduce((a, b) -> b).get();
                assertEquals("app1", ((HighwayHookInitializedEvent) last).getParams().get("appId"));
            }
            List<IStoreHook> hooks = HooksController.getAllHooks();
            assertEquals(1, hooks.size());
            assertEquals("app1", hooks.get(0).persistentConfig().get("appId"));

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Intent wall = offerWall(activity, "coins");
            assertEquals("Coins", wall.getStringExtra("currencyName"));
            assertEquals(Map.of("pub0", "coins", "pub1", "mk", "pub2", "android"), wall.getSerializableExtra("params"));
            // The test expects an itemId that names no currency to start nothing, so
            // getNextStartedActivity gives null.
            assertNull(offerWall(activity, "nope"));

            HooksController.removeHookFromDB("sponsorpay");
            assertTrue(HooksController.getAllHooks().isEmpty());
            assertNull(offerWall(activity, "coins"));
        } finally {
            standIn.stop();
        }
    }

    /**
     * Idles the main looper so any work the action posted there runs before the started intents
     * are read. getNextStartedActivity consumes what it returns, so each call sees only its own
     * action's intent, or null.
     */
    static Intent offerWall(Activity activity, String itemId) {
        HooksController.runHookAction("offerwall", "sponsorpay", new HashMap<>(Map.of("itemId", itemId, "activity", activity)));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
