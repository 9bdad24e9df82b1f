/*
 * Robolectric tests of Dralatec.initialize. One good call must keep the master key, post a single
 * StoreControllerInitializedEvent, register every item of a small economy and start a gen run. Bad
 * params or assets must leave everything uninitialized and log why. One StandIn process is started
 * on the first setUp and reused by every test, and each test registers itself on the bus so its
 * subscribers count inits and catch the gen run's start and end.
 */
package com.dralatec.store;

import static org.junit.Assert.*;

import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.*;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.*;
import com.dralatec.store.events.*;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.dralatec.store.hooks.IStoreHook;
import com.squareup.otto.Subscribe;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DralatecTest {
    static final List<IStoreHook> H = new ArrayList<>();
    static StandIn standIn;
    volatile int inits;
    volatile long pendingAtGen;
    volatile boolean genDone;

    /**
     * A five-item economy whose item ids all carry the given prefix, so tests can build economies
     * ('' or 'x_') that never share ids; the upgrade refers to the sword by its prefixed id.
     */
    public static class Assets implements IStoreAssets {
        public final VirtualCurrency coin;
        public final VirtualGood potion;
        public final EquippableVG sword;
        public final UpgradeVG up;
        public final NonConsumableItem noAds;
        public final VirtualItem[] all;

        public Assets(String p) {
            coin = new VirtualCurrency("Coin", p + "coin");
            potion = new VirtualGood("Potion", p + "potion");
            sword = new EquippableVG("Sword", p + "sword");
            up = new UpgradeVG("Sharp", p + "up", p + "sword");
            noAds = new NonConsumableItem("No ads", p + "noads");
            all = new VirtualItem[]{coin, potion, sword, up, noAds};
        }
        public VirtualCurrency[] getCurrencies() { return new VirtualCurrency[]{coin}; }
        public VirtualGood[] getGoods() { return new VirtualGood[]{potion, sword, up}; }
        public NonConsumableItem[] getNonConsumableItems() { return new NonConsumableItem[]{noAds}; }
    }

    @Before public void setUp() throws Exception {
        // The process is static and started once, but pointSettings runs before every test because
        // Robolectric gives each test fresh preferences.
        if (standIn == null) standIn = new StandIn().start();
        standIn.pointSettings();
        BusProvider.getInstance().register(this);
    }
    @AfterClass public static void stop() throws Exception { standIn.stop(); }

    @Subscribe public void on(StoreControllerInitializedEvent e) { inits++; }
    // posted by the police thread before it resets the gen count
    @Subscribe public void on(HighwayInitStartedEvent e) { pendingAtGen = Dralatec.getPendingGenTime(); }
    @Subscribe public void on(HighwayInitFinishedEvent e) { genDone = true; }

    /**
     * Builds the initialize map; a null secret leaves customSecret out entirely, and genTime is
     * taken as any Object so tests can pass a Long, a Double or zero.
     */
    static HashMap<String, Object> params(String secret, Object genTime) {
        var p = new HashMap<String, Object>();
        p.put("masterKey", "mk");
        p.put("androidPublicKey", "pk");
        if (secret != null) p.put("customSecret", secret);
        p.put("genTime", genTime);
        return p;
    }

    @Test
    public void initializeKeepsKeyMarksGenTimeLoadsEconomy() throws Exception {
        Assets a = new Assets("");
        Dralatec.initialize(a, params("cs", 1000L), H);
        assertEquals("mk", Dralatec.getMasterKey());
        assertEquals(1, inits);
        for (VirtualItem item : a.all) assertSame(item, StoreInfo.getVirtualItem(item.getItemId()));
        // The gen run finishes later, so the main looper is idled until HighwayInitFinishedEvent
        // arrives; pendingAtGen was captured at the start event, so 1000 shows the first call's
        // genTime was pending when the run began.
        StandIn.idleUntil(() -> genDone, "the gen run");
        assertEquals(1000L, pendingAtGen);
        // older than the local genTime (and a Double): not pending
        Dralatec.initialize(a, params("cs", 999.0), H);
        assertFalse(Dralatec.isGenRun());
        // The local genTime is still 1000 from the first call, so the 999.0 value didn't replace
        // it.
        assertEquals(1000L, Dralatec.getLocalGenTime());
    }

    @Test
    public void errorPathsInitializeNothing() {
        Assets x = new Assets("x_");
        // Each call breaks one rule: no customSecret, a genTime of 0, an empty secret, then null
        // assets; inits stays 0, no x_ item gets registered, and each failure must leave its
        // message in the Robolectric log.
        Dralatec.initialize(x, params(null, 1000L), H);
        Dralatec.initialize(x, params("cs", 0L), H);
        assertFalse(Dralatec.isGenRun());
        Dralatec.initialize(x, params("", 1000L), H);
        Dralatec.initialize(null, params("cs", 1000L), H);
        assertEquals(0, inits);
        assertThrows(VirtualItemNotFoundException.class, () -> StoreInfo.getVirtualItem("x_coin"));
        String logs = ShadowLog.getLogs().toString();
        for (String e : new String[]{"Missing necessary", "genTime can't be <= 0", "Couldn't initialize StoreC"})
            assertTrue(e, logs.contains(e));
    }
}
