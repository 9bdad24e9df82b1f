/*
 * Checks the HighwayUtils helpers in one test. The default highway JSON is null while nothing is
 * stored, then carries the master key, platform, device id, country and current time. The highway
 * URL written to the obscured preferences is read back through HighwayConfig, and the small
 * parsers fall back to a default, skip nulls and turn values into strings.
 */
package com.dralatec.store;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.dralatec.store.data.ObscuredSharedPreferences;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighwayUtilsTest {

    @Test
    public void defaultJsonParsingHelpersAndHighwayUrl() throws Exception {
        Context app = DralatecApp.getAppContext();
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(app.getSharedPreferences("store.prefs", 0));
        // With nothing stored yet, no default JSON is built.
        assertNull(HighwayUtils.generateDefaultHighwayJSON());

        prefs.edit().putString("BB#G77", "mk").putString("II#PHW9", "http://127.0.0.1:1/").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        JSONObject json = HighwayUtils.generateDefaultHighwayJSON();
        assertEquals("mk", json.getString("masterKey"));
        assertEquals("android", json.getString("platform"));
        assertEquals("dev1", json.getString("deviceId"));
        assertEquals("US", json.getString("countryCode"));
        // timeMillis only has to be within 5000 ms of now, since the JSON was built a moment
        // before this check.
        assertEquals(System.currentTimeMillis(), json.getLong("timeMillis"), 5000);
        assertEquals("http://127.0.0.1:1/", HighwayConfig.getHighwayUrl());

        assertEquals(7, HighwayUtils.parseWithDefault("x", 7));
        assertEquals(12, HighwayUtils.parseWithDefault("12", 7));
        // The null entry is dropped and the number 1 comes back as the string "1"; in the map
        // below, a nested object likewise becomes its JSON text.
        assertEquals(Arrays.asList("a", "1"), HighwayUtils.JSONArrayToStringList(new JSONArray().put("a").put((Object) null).put(1)));
        assertEquals(Map.of("n", "1", "o", "{\"b\":true}"), HighwayUtils.JSONObjectToHashMap(new JSONObject("{\"n\":1,\"o\":{\"b\":true}}")));
    }
}
