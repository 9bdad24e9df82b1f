/*
 * Tests the store's local data layer. Obscured preferences and the key-value storage must not show
 * plain values, the economy saved in the DB must survive bad JSON and win over newly passed
 * assets, and the balance, equip and upgrade storages must keep state and post one bus event per
 * change. Each test points both remote URLs at a closed local port and registers itself on the
 * bus, and its subscribers append a short string per event to log so order and values can be
 * compared as one list.
 */
package com.dralatec.store.data;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import com.dralatec.store.*;
import com.dralatec.store.DralatecTest.Assets;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.events.*;
import com.squareup.otto.Subscribe;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    final List<String> log = new ArrayList<>();
    SharedPreferences prefs;
    KeyValueStorage kv;

    @Before public void setUp() {
        prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", 0);
        String closed = "http://127.0.0.1:1/"; // store events reach no real host
        new ObscuredSharedPreferences(prefs).edit().putString("II#PHW9", closed).putString("II#OIS2", closed).commit();
        kv = StorageManager.getKeyValueStorage();
        BusProvider.getInstance().register(this);
    }

    /**
     * Each entry is item id, new balance, '/', amount added; a balance going from 5 to 3 logs
     * s_coin3/-2.
     */
    @Subscribe public void on(CurrencyBalanceChangedEvent e) { log.add(e.getCurrency().getItemId() + e.getBalance() + "/" + e.getAmountAdded()); }
    @Subscribe public void on(GoodBalanceChangedEvent e) { log.add(e.getGood().getItemId() + e.getBalance() + "/" + e.getAmountAdded()); }
    @Subscribe public void on(GoodEquippedEvent e) { log.add("eq " + e.getGood().getItemId()); }
    @Subscribe public void on(GoodUpgradeEvent e) { log.add("up " + e.getGood().getItemId() + ">" + e.getCurrentUpgrade().getItemId()); }

    @Test
    public void preferencesAreObscuredAndReadBack() {
        new ObscuredSharedPreferences(prefs).edit().putString("s", "secret").putInt("i", 123456).putLong("l", 9876543210L).commit();
        ObscuredSharedPreferences o = new ObscuredSharedPreferences(prefs);
        assertEquals("secret", o.getString("s", null));
        assertEquals(123456, o.getInt("i", 0));
        assertEquals(9876543210L, o.getLong("l", 0));
        // The raw preferences, read without ObscuredSharedPreferences, must hold neither the
        // string nor either number in readable form.
        String raw = prefs.getAll().toString();
        assertFalse(raw.contains("secret") || raw.contains("123456") || raw.contains("9876543210"));
    }

    @Test
    public void keyValueStorageObscuresQueriesDeletes() {
        kv.setValue("kv.s", "plain");
        assertEquals("plain", kv.getValue("kv.s"));
        // setValue stores an obscured entry, so the plain query over kv.* must not show the value.
        assertFalse(kv.getNonEncryptedQueryValues("kv.*").toString().contains("plain"));
        kv.setNonEncryptedKeyValue("q.a", "1");
        kv.setNonEncryptedKeyValue("q.b", "2");
        kv.setNonEncryptedKeyValue("qa", "3");
        // q.* picks up q.a and q.b but leaves out qa; the TreeMap sorts the result so the string
        // compare doesn't depend on map order.
        assertEquals("{q.a=1, q.b=2}", new TreeMap<>(kv.getNonEncryptedQueryValues("q.*")).toString());
        // Setting null deletes the entry, so nothing is left under kv.*.
        kv.setValue("kv.s", null);
        assertTrue(kv.getNonEncryptedQueryValues("kv.*").isEmpty());
    }

    @Test
    public void dbEconomyKeptOnBadJSONAndWinsOverAssets() throws Exception {
        Assets a = new Assets("a_");
        StoreInfo.setStoreAssets(a);
        // setStoreAssets has saved a's economy under the meta key; its JSON is kept in saved so it
        // can be put back after the broken versions.
        String key = KeyValDatabase.keyMetaStoreInfo(), saved = kv.getValue(key);
        kv.setValue(key, "{\"goods\":");
        // Both a cut-off JSON and an unknown goods type make initializeFromDB return false, and
        // the items registered from a stay in place.
        assertFalse(StoreInfo.initializeFromDB());
        kv.setValue(key, saved.replace("\"equippable\"", "\"shiny\""));
        assertFalse(StoreInfo.initializeFromDB());
        assertSame(a.coin, StoreInfo.getVirtualItem("a_coin"));
        kv.setValue(key, saved);
        // With the good JSON back, initializing with b_ assets still registers the a_ items, built
        // fresh from the DB with the same class and name, and the upgrade still points at a_sword.
        assertTrue(StoreController.getInstance().initialize(new Assets("b_"), "pk", "cs"));
        for (VirtualItem item : a.all) { // read from the DB, not from b_
            VirtualItem db = StoreInfo.getVirtualItem(item.getItemId());
            assertNotSame(item, db);
            assertEquals(item.getClass() + item.getName(), db.getClass() + db.getName());
        }
        assertEquals("a_sword", ((UpgradeVG) StoreInfo.getVirtualItem("a_up")).getGoodItemId());
    }

    @Test
    public void storagesKeepStateAndPostEvents() {
        Assets s = new Assets("s_");
        StoreInfo.setStoreAssets(s);
        s.coin.resetBalance(5, true);
        s.coin.resetBalance(3, true);
        s.potion.resetBalance(4, true);
        s.sword.equip(true);
        // Each give posts a balance event and then an upgrade event; the upgrade balance goes 1,
        // then 2.
        s.up.give(1, true);
        s.up.give(1, true);
        assertEquals(Arrays.asList("s_coin5/5", "s_coin3/-2", "s_potion4/4", "eq s_sword",
                "s_up1/1", "up s_sword>s_up", "s_up2/1", "up s_sword>s_up"), log);
        var goods = StorageManager.getVirtualGoodsStorage();
        assertTrue(goods.isEquipped(s.sword));
        assertSame(s.up, goods.getCurrentUpgrade(s.sword));
        var owned = StorageManager.getNonConsumableItemsStorage();
        // A balance of 1 makes the item exist in its storage, and 0 removes it.
        s.noAds.resetBalance(1, false);
        assertTrue(owned.nonConsumableItemExists(s.noAds));
        s.noAds.resetBalance(0, false);
        assertFalse(owned.nonConsumableItemExists(s.noAds));
    }
}
