/*
 * Checks the first initialize given a genTime. The packaged storefront from the app assets must
 * replace the files folder and a stored storefront info value must be cleared. Both stamps must
 * take the genTime, and the first assets sync must post them with the file list. A stale file and
 * a "{}" storefront info are seeded before initialize so their removal can be seen. The four
 * recorded event types must come once each and in order.
 */
package com.dralatec.store.hotlanes;

import static org.junit.Assert.*;

import com.dralatec.store.*;
import com.dralatec.store.data.*;
import com.dralatec.store.events.*;
import com.dralatec.store.storefront.StorefrontWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenRunTest {
    static StandIn standIn;

    @AfterClass
    public static void stop() throws Exception {
        if (standIn != null) standIn.stop();
    }

    @Test
    public void firstInitializeCopiesPackagedStorefrontStampsGenTimeAndPostsEvents() throws Exception {
        standIn = new StandIn().start();
        standIn.pointSettings();
        standIn.recordEvents();
        // The folder is made and seeded before initialize so there is old content for the packaged
        // storefront to replace.
        File sf = new File(DralatecApp.getAppContext().getFilesDir(), "dralatec/storefront");
        sf.mkdirs();
        Files.write(new File(sf, "stale.txt").toPath(), "old".getBytes());
        KeyValueStorage kv = StorageManager.getKeyValueStorage();
        kv.setValue(KeyValDatabase.keyMetaStorefrontInfo(), "{}");

        // The idleUntil below waits until the assets and balance finished events add up to two.
        StandIn.initialize("genTime", 1234L);
        StandIn.idleUntil(() -> standIn.count(HighwayAssetsSyncFinishedEvent.class)
                + standIn.count(HighwayBalanceSyncFinishedEvent.class) == 2, "both syncs");

        // the packaged storefront replaced the old files, the old design was reset
        assertArrayEquals(DralatecApp.getAppContext().getAssets().open("dralatec/storefront/index.html").readAllBytes(),
                Files.readAllBytes(new File(sf, "index.html").toPath()));
        assertFalse(new File(sf, "stale.txt").exists());
        assertNull(kv.getValue(KeyValDatabase.keyMetaStorefrontInfo()));
        assertEquals("file://" + sf, StorefrontWebView.getSFBasePath());
        // both stamps hold the genTime, now local, and the sync sends them and the files back
        assertEquals("1234", kv.getValue("assets_last_update"));
        assertEquals("1234", kv.getValue("metadata_last_update"));
        assertFalse(Dralatec.isGenRun());
        assertEquals(1234L, Dralatec.getLocalGenTime());
        // await returns the matched request line, so its body can be checked further. The \/ in
        // the expected text matches the escaped slashes of the posted JSON.
        String post = standIn.await("POST /hotlanes", "\"action\":\"assets\"");
        assertTrue(post, post.contains("\"storefront\":[\"dralatec\\/storefront\\/index.html\"]"));
        assertTrue(post, post.contains("\"assetsLastUpdate\":\"1234\",\"metadataLastUpdate\":\"1234\""));

        List<String> names = new ArrayList<>();
        synchronized (standIn.events) {
            for (Object e : standIn.events) {
                // Strips Highway and Event from the simple name, so HighwayInitStartedEvent
                // becomes InitStarted.
                names.add(e.getClass().getSimpleName().replaceAll("Highway|Event", ""));
            }
        }
        List<String> expected = List.of("InitStarted", "SFPathChanged", "MetadataChanged", "InitFinished");
        // retainAll drops all other events but keeps the order, so the comparison checks both that
        // each of the four came once and in which order.
        names.retainAll(expected);
        assertEquals(expected, names);
    }
}
