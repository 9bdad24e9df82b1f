/*
 * Tests the fastlane rider, which sends store events to the highway process as POST bodies and
 * caches them in the key-value storage when a send fails. A shared StandIn process receives the
 * posts; post finds one by event name in its printed lines and checks the default highway fields,
 * and cache reads every cached event. Sends run as AsyncTasks, so tests wait on the pool's
 * completed task count before counting posts, and they stop and restart the process to move
 * between online and offline.
 */
package com.dralatec.store.fastlane;

import static com.dralatec.example.ExampleAssets.COINS;
import static com.dralatec.example.ExampleAssets.SWORD;
import static com.dralatec.store.StandIn.idleUntil;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.dralatec.example.ExampleAssets;
import com.dralatec.store.*;
import com.dralatec.store.data.*;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FastlaneRiderTest {
    static StandIn standIn;
    Application app = RuntimeEnvironment.getApplication();
    ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(app.getSharedPreferences("store.prefs", 0));
    KeyValueStorage kv = StorageManager.getKeyValueStorage();

    @Before
    public void setUp() throws Exception {
        // Printed lines are cleared so counts only see this test's posts, and the master key and
        // device id are set for the default fields.
        if (standIn == null) standIn = new StandIn().start();
        clear();
        standIn.pointSettings();
        prefs.edit().putString("BB#G77", "mk").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // Reset without an event so each test starts at 0 and a later reset to 5 adds exactly 5.
        COINS.resetBalance(0, false);
    }

    @After // one rider per test: drop this application's rider from the shared bus
    public void tearDown() throws Exception {
        // The field is private, so it is read by reflection.
        Field f = DralatecHighway.class.getDeclaredField("mStoreFastlaneRider");
        f.setAccessible(true);
        BusProvider.getInstance().unregister(f.get(app));
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.stop();
    }

    @Test
    public void storeEventsArePostedAndCachedUntilNetworkIsBack() throws Exception {
        // The completed task count is taken before any send, so finish(done + 3) waits for exactly
        // the three sends below.
        long done = done();
        assertTrue(StoreController.getInstance().initialize(new ExampleAssets(), "pk", "cs"));
        COINS.resetBalance(5, true);
        SWORD.equip(true);
        // sc_init carries the whole economy under extra.items; coins was still 0 when initialize
        // ran.
        assertEquals(0, post("sc_init").getJSONObject("extra").getJSONObject("items").getJSONObject("coins").getInt("balance"));
        assertEquals("{\"itemId\":\"coins\",\"balance\":5,\"amountAdded\":5}", post("c_balance_changed").getString("extra"));
        assertEquals("sword", post("g_equipped").getJSONObject("extra").getString("itemId"));
        finish(done + 3);
        assertEquals(3, count("POST /fastlane"));

        // With the process down, the send for 5 to 7 fails, so the event is cached with
        // amountAdded 2 and the counter becomes 1.
        standIn.stop();
        COINS.resetBalance(7, true);
        idleUntil(() -> prefs.getInt("EVENT_CNT", 0) == 1, "a cached event");
        assertTrue(cache().values().iterator().next().contains("\"amountAdded\":2"));
        standIn.start();
        // The connectivity broadcast makes the rider flush the cache to the restarted process,
        // leaving it empty and the counter at 0.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> cache().isEmpty(), "the cache flushed");
        assertEquals(2, post("c_balance_changed").getJSONObject("extra").getInt("amountAdded"));
        assertEquals(0, prefs.getInt("EVENT_CNT", -1));
    }

    @Test
    public void cachingAndFlushRules() throws Exception {
        COINS.resetBalance(0, true); // no change: nothing sent
        // A cached event and its counter are set up by hand, so the next successful send must
        // flush them.
        kv.setNonEncryptedKeyValue(FastlaneConfig.keyEvent("1"), "{\"eventName\":\"old\"}");
        prefs.edit().putInt("EVENT_CNT", 1).commit();
        SWORD.equip(true); // a successful send flushes the cache
        standIn.await("POST /fastlane", "\"eventName\":\"old\"");
        idleUntil(() -> cache().isEmpty() && prefs.getInt("EVENT_CNT", -1) == 0, "the cache flushed");
        assertEquals(0, count("c_balance_changed"));

        standIn.stop();
        // With the counter at 10000, the failed send below is not cached and the counter stays as
        // it was.
        prefs.edit().putInt("EVENT_CNT", 10000).commit();
        long done = done();
        COINS.resetBalance(3, true); // fails past the cap: not cached
        finish(done + 1);
        assertTrue(cache().isEmpty());
        assertEquals(10000, prefs.getInt("EVENT_CNT", 0));
        // Restarted so the shared process is up for the next test.
        standIn.start();
    }

    /** The event's POST body, checked for the default highway fields. */
    JSONObject post(String event) throws Exception {
        String line = standIn.await("POST /fastlane", "\"eventName\":\"" + event + "\"");
        // The body is the JSON from the first '{' of the printed line on.
        JSONObject o = new JSONObject(line.substring(line.indexOf('{')));
        assertEquals("mk", o.getString("masterKey"));
        assertEquals("android", o.getString("platform"));
        assertEquals("dev1", o.getString("deviceId"));
        assertTrue(o.has("countryCode") && o.getLong("timeMillis") > 0);
        return o;
    }

    int count(String part) {
        synchronized (standIn.lines) {
            return (int) standIn.lines.stream().filter(l -> l.contains(part)).count();
        }
    }

    Map<String, String> cache() {
        return kv.getNonEncryptedQueryValues(FastlaneConfig.keyEvent("*"));
    }

    /** Senders (AsyncTasks) finished so far. */
    static long done() {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, and its completed count only
        // grows, so callers compare it with a value taken earlier.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
    }

    static void finish(long done) throws Exception {
        idleUntil(() -> done() >= done, "the senders");
    }

    static void clear() {
        synchronized (standIn.lines) {
            standIn.lines.clear();
        }
    }
}
