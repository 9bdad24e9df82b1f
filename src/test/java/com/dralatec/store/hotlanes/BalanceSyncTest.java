/*
 * Checks the balance sync. With no master key a sync only logs postData and still frees the
 * syncer. With balances.json served, the sync run by initialize must set currency and goods
 * balances, equip the sword, make sword_up1 its upgrade and push the coins into an open storefront
 * page as a javascript: URL. Then the 4-hour startIfTime gap is checked, and so is a reply without
 * an upgrade section. The storefront activity is built before initialize so its WebView is there
 * when the balances arrive.
 */
package com.dralatec.store.hotlanes;

import static com.dralatec.example.ExampleAssets.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.store.*;
import com.dralatec.store.data.*;
import com.dralatec.store.events.*;
import com.dralatec.store.storefront.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BalanceSyncTest {
    static StandIn standIn;

    @AfterClass
    public static void stop() throws Exception {
        if (standIn != null) standIn.stop();
    }

    @Test
    public void replySetsBalancesUpdatesOpenStorefrontThenWaitsTheGap() throws Exception {
        standIn = new StandIn().start();
        standIn.pointSettings();
        standIn.recordEvents();
        // without a master key a sync sends nothing and leaves the syncer free
        for (int i = 1; i <= 2; i++) {
            // start returning true on the second pass shows the first sync left the syncer free.
            // Pass i waits for exactly i postData log lines, and n is a final copy of i for the
            // lambda.
            assertTrue(AsyncBalanceSyncer.getInstance().start());
            int n = i;
            StandIn.idleUntil(() -> ShadowLog.getLogsForTag("DRALATEC AsyncBalanceSyncer").stream()
                    .filter(l -> l.msg.contains("postData")).count() == n, "a sync without a master key");
        }
        standIn.write("balances.json", "{\"balances\":{\"quantity\":{\"coins\":250,\"potion\":3},"
                + "\"equip\":{\"sword\":true},\"upgrade\":{\"sword\":\"sword_up1\"}}}");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        StorefrontController.getInstance().openStore(game);
        // The intent openStore started from the game activity is handed to buildActivity, so the
        // StorefrontActivity gets what openStore gave it.
        Activity sf = Robolectric.buildActivity(StorefrontActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // The page is the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) sf.findViewById(android.R.id.content)).getChildAt(0);

        StandIn.initialize();
        // wait without running the main looper, then run its queued page calls one by one
        for (int i = 0; i < 400 && standIn.count(HighwayBalanceSyncFinishedEvent.class) == 0; i++) {
            // Sleeping instead of idling lets the page calls pile up in the main looper.
            Thread.sleep(50);
        }
        // runOneTask runs one queued call at a time and the last loaded URL is taken after each.
        // Idling all at once would let a later load replace the setCurrencies URL before it could
        // be seen.
        List<String> urls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            urls.add(shadowOf(web).getLastLoadedUrl());
        }
        // Only coins reaches setCurrencies; potion's 3 is a goods balance, checked below.
        assertTrue(urls.toString(), urls.contains("javascript:dralatec.setCurrencies({\"coins\":250})"));
        assertEquals(250, StorageManager.getVirtualCurrencyStorage().getBalance(COINS));
        VirtualGoodsStorage goods = StorageManager.getVirtualGoodsStorage();
        assertEquals(3, goods.getBalance(POTION));
        assertTrue(goods.isEquipped(SWORD));
        assertEquals(SWORD_UP1.getItemId(), goods.getCurrentUpgrade(SWORD).getItemId());
        // sword_up1 holds a balance of 1 as well as being the sword's current upgrade.
        assertEquals(1, goods.getBalance(SWORD_UP1));
        assertEquals(1, standIn.count(HighwayBalancesUpdatedEvent.class));

        // stamped; within KL#G78 hours (4) nothing starts
        KeyValueStorage kv = StorageManager.getKeyValueStorage();
        long now = System.currentTimeMillis();
        // A stamp less than 60 s old shows this sync wrote it.
        assertTrue(now - Long.parseLong(kv.getValue("BALANCE_LAST_SYNC")) < 60000);
        assertFalse(AsyncBalanceSyncer.getInstance().startIfTime());
        // 4 hours in ms minus 9000 ms: the gap is not over, so startIfTime stays false.
        kv.setValue("BALANCE_LAST_SYNC", "" + (now - 4 * 3600000 + 9000));
        assertFalse(AsyncBalanceSyncer.getInstance().startIfTime());
        // after it, it syncs; a reply missing a section changes nothing but is stamped
        standIn.write("balances.json", "{\"balances\":{\"quantity\":{\"coins\":7},\"equip\":{}}}");
        // This reply has no upgrade section. The test expects nothing applied: coins stays 250,
        // not 7, and no second HighwayBalancesUpdatedEvent is posted. BALANCE_LAST_SYNC is still
        // rewritten to at least now.
        kv.setValue("BALANCE_LAST_SYNC", "" + (now - 4 * 3600000));
        assertTrue(AsyncBalanceSyncer.getInstance().startIfTime());
        // Waits for the second balance sync and for one assets sync; the test has not started an
        // assets sync by hand.
        StandIn.idleUntil(() -> standIn.count(HighwayBalanceSyncFinishedEvent.class) == 2
                && standIn.count(HighwayAssetsSyncFinishedEvent.class) == 1, "both syncs");
        assertEquals(250, StorageManager.getVirtualCurrencyStorage().getBalance(COINS));
        assertEquals(1, standIn.count(HighwayBalancesUpdatedEvent.class));
        assertTrue(Long.parseLong(kv.getValue("BALANCE_LAST_SYNC")) >= now);
    }
}
