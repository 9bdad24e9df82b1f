/*
 * Tests, end to end, the driveway link that the storefront opens to the highway process. The
 * StandIn process is given driveway messages to send, the store is initialized and its two syncs
 * awaited, then a StorefrontActivity is started from a plain activity. Native messages must
 * trigger syncs, store new sync times and a new highway URL, and post a gift event for the game,
 * while the storefront message goes into the page's JavaScript. Closing the activity must close
 * the driveway.
 */
package com.dralatec.store.driveway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.StandIn;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayAssetsSyncStartedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncStartedEvent;
import com.dralatec.store.events.HighwayDrivewayMessageEvent;
import com.dralatec.store.storefront.StorefrontActivity;
import com.dralatec.store.storefront.StorefrontController;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrivewayTest {

    @Test
    public void storefrontOpensDrivewayThatHandsOnMessages() throws Exception {
        StandIn standIn = new StandIn();
        // Each line is one JSON message for the process to send; args hold a nested array whose
        // first string is the value.
        String native_ = "{\"name\":\"driveway:native:messages:";
        standIn.write("driveway.txt", native_ + "sync_balances_now\",\"args\":[[\"\"]]}\n"
                + native_ + "sync_assets_now\",\"args\":[[\"\"]]}\n"
                + native_ + "change_balance_sync_time\",\"args\":[[\"6\"]]}\n"
                + native_ + "change_assets_sync_time\",\"args\":[[\"24\"]]}\n"
                + native_ + "change_highway_url\",\"args\":[[\"http://127.0.0.1:9/\"]]}\n"
                + native_ + "gift\",\"args\":[[\"100 coins\"]]}\n"
                + "{\"name\":\"driveway:storefront:messages\",\"args\":[[\"Sale!\"]]}\n");
        // The file is written before start so the process sees these messages.
        standIn.start().pointSettings();
        standIn.recordEvents();
        Settings.Secure.putString(DralatecApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        StandIn.initialize();
        // Initialization runs one balance sync and one assets sync; waiting for both to finish
        // keeps them apart from the syncs the driveway messages ask for later.
        StandIn.idleUntil(() -> standIn.count(HighwayBalanceSyncFinishedEvent.class)
                + standIn.count(HighwayAssetsSyncFinishedEvent.class) == 2, "both syncs");

        Activity game = Robolectric.setupActivity(Activity.class);
        StorefrontController.getInstance().openStore(game);
        // openStore only starts an intent from the game activity, so that intent is taken from the
        // shadow and used to build and run the storefront activity.
        ActivityController<StorefrontActivity> store = Robolectric.buildActivity(StorefrontActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        // The web view is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) store.get().findViewById(android.R.id.content)).getChildAt(0);

        standIn.await("DRIVEWAY", "\"driveway:messages\"", "\"deviceId\":\"dev1\"", "\"masterKey\":\"mk\"");
        // Counts of 2 are one sync of each kind from initialize plus one from each sync_*_now
        // message; exactly one message event reaches the game, and the storefront message becomes
        // a javascript: URL loaded into the page.
        StandIn.idleUntil(() -> standIn.count(HighwayBalanceSyncStartedEvent.class) == 2
                && standIn.count(HighwayAssetsSyncStartedEvent.class) == 2
                && standIn.count(HighwayDrivewayMessageEvent.class) == 1
                && "javascript:dralatec.onMessage(\"Sale!\")".equals(shadowOf(web).getLastLoadedUrl()),
                "the syncs, the game's message and the page's message");
        for (Object event : standIn.events) {
            if (event instanceof HighwayDrivewayMessageEvent) {
                assertEquals("driveway:native:messages:gift", ((HighwayDrivewayMessageEvent) event).getEvent());
                assertEquals("100 coins", ((HighwayDrivewayMessageEvent) event).getMessage());
            }
        }
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
        // The change_*_sync_time values arrive as strings and are stored as the ints 6 and 24.
        assertEquals(6, prefs.getInt("KL#G78", 0));
        assertEquals(24, prefs.getInt("KL#G87", 0));
        assertEquals("http://127.0.0.1:9/", prefs.getString("II#PHW9", ""));

        // Taking the activity through pause, stop and destroy must make the process report the
        // driveway closed before it is stopped.
        store.pause().stop().destroy();
        standIn.await("DRIVEWAY closed");
        standIn.stop();
    }
}
