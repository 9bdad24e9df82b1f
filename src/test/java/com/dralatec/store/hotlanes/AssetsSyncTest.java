/*
 * Drives the assets and metadata sync against the assets.json reply. A first sync must download
 * files into the storefront folder, delete a listed file, apply economy, hooks and design
 * metadata, and store the time stamps. A second reply with a failing download must leave folder,
 * metadata and stamps as they were and remove the backup folder. Last, startIfTime must refuse
 * inside the 12-hour gap and start at its end, even with no storefront folder. The static standIn
 * carries the server across the test and the @AfterClass stop.
 */
package com.dralatec.store.hotlanes;

import static org.junit.Assert.*;

import com.dralatec.store.*;
import com.dralatec.store.data.*;
import com.dralatec.store.events.*;
import com.dralatec.store.hooks.HooksController;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsSyncTest {
    static StandIn standIn;
    File sf;

    @AfterClass
    public static void stop() throws Exception {
        if (standIn != null) standIn.stop();
    }

    /**
     * Example: reply(x, "old.txt", 5000, "{}") writes
     * {"modelAndAssets":{"download":[x],"delete":["dralatec/storefront/old.txt"],"assetsLastUpdate":5000,"metadataLastUpdate":5001,"metadata":{}}}.
     * The quote swap runs over the whole text, so every argument must use single quotes and may
     * hold no real apostrophe.
     */
    static void reply(String download, String delete, int stamp, String metadata) throws Exception {
        standIn.write("assets.json", ("{'modelAndAssets':{'download':[" + download + "],'delete':['dralatec/storefront/"
                + delete + "'],'assetsLastUpdate':" + stamp + ",'metadataLastUpdate':" + (stamp + 1)
                + ",'metadata':" + metadata + "}}").replace('\'', '"'));
    }

    /**
     * The local path always lies under dralatec/storefront, the folder sf points at, so read(file)
     * finds the downloaded copy.
     */
    static String dl(String url, String file) {
        return "{'downloadUrl':'" + url + "','localUrl':'dralatec/storefront/" + file + "'}";
    }

    String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(sf, file).toPath()));
    }

    @Test
    public void replyWritesDeletesAndAppliesMetadataRollsBackOnFailedDownloadAndWaitsTheGap() throws Exception {
        standIn = new StandIn().start();
        standIn.pointSettings();
        standIn.recordEvents();
        standIn.write("files/a/theme.json", "v1");
        standIn.write("files/a/coin.svg", "<svg/>");
        reply(dl("${HTTP}/files/a/theme.json", "theme.json") + "," + dl("${HTTP}/files/a/coin.svg", "img/coin.svg"),
                "old.txt", 5000, "{'economy':{'currencies':[{'itemId':'gems'}]},'hooksConfigs':[{'provider':'sponsorpay','appId':'a',"
                + "'dralatecHookClassName':'DralatecSponsorpay'}],'design':{'title':'New'}}");
        // The loop below sleeps without idling the main looper, up to 400 times 50 ms (about 20
        // s). If InitFinished never comes, it just ends and the idleUntil below fails instead.
        StandIn.initialize();
        // the assets sync waits for the main looper: add a file after the gen run
        for (int i = 0; i < 400 && standIn.count(HighwayInitFinishedEvent.class) == 0; i++) {
            Thread.sleep(50);
        }
        sf = new File(DralatecApp.getAppContext().getFilesDir(), "dralatec/storefront");
        // old.txt is written only after initialization finished, so only the sync's delete entry
        // can be what removes it.
        Files.write(new File(sf, "old.txt").toPath(), "old".getBytes());
        // Idling lets the sync's main-looper work run until exactly one assets sync has finished.
        StandIn.idleUntil(() -> standIn.count(HighwayAssetsSyncFinishedEvent.class) == 1, "assets sync");

        assertEquals("v1", read("theme.json"));
        assertEquals("<svg/>", read("img/coin.svg"));
        assertFalse(new File(sf, "old.txt").exists());
        assertEquals("gems", StoreInfo.getCurrencies().get(0).getItemId());
        assertEquals(List.of("sponsorpay"), HooksController.hooksProvidersNames());
        assertEquals("New", StorefrontInfo.getInstance().getDesign().getString("title"));
        KeyValueStorage kv = StorageManager.getKeyValueStorage();
        String stamps = kv.getValue("assets_last_update") + kv.getValue("metadata_last_update") + kv.getValue("META_LAST_SYNC");
        // The first eight characters are assetsLastUpdate 5000 and metadataLastUpdate 5001 from
        // the reply. META_LAST_SYNC, a current time, follows, so only the prefix is checked; the
        // message shows the whole string on failure.
        assertTrue(stamps, stamps.startsWith("50005001"));
        // within KL#G87 hours (12) nothing starts
        assertFalse(AsyncAssetsAndMetadataSyncer.getInstance().startIfTime());

        // a failed download (404): the storefront comes back from the backup, nothing else is applied
        standIn.write("files/a/theme.json", "v2");
        // theme.json now serves v2 and x points at a file that is not served, so one download
        // fails. The reply also asks to delete img/coin.svg and brings an empty economy and a
        // "Bad" title. None of this may show afterwards.
        reply(dl("${HTTP}/files/a/theme.json", "theme.json") + "," + dl("${HTTP}/files/a/x", "x"),
                "img/coin.svg", 7000, "{'economy':{},'design':{'title':'Bad'}}");
        assertTrue(AsyncAssetsAndMetadataSyncer.getInstance().start());
        StandIn.idleUntil(() -> standIn.count(HighwayAssetsSyncFinishedEvent.class) == 2, "failed sync");
        assertEquals("v1", read("theme.json"));
        assertTrue(new File(sf, "img/coin.svg").exists());
        assertFalse(new File(sf, "x").exists());
        // sf + "_bkp" is the backup folder beside the storefront folder; it must be gone once the
        // rollback has put the files back.
        assertFalse(new File(sf + "_bkp").exists());
        assertEquals("gems", StoreInfo.getCurrencies().get(0).getItemId());
        assertEquals("New", StorefrontInfo.getInstance().getDesign().getString("title"));
        // Equal to the first stamps, so the failed sync rewrote none of the three values,
        // META_LAST_SYNC included.
        assertEquals(stamps, kv.getValue("assets_last_update") + kv.getValue("metadata_last_update") + kv.getValue("META_LAST_SYNC"));
        // after the gap startIfTime starts again, also without a storefront folder
        HotlanesUtils.deleteRecursive("dralatec/storefront");
        // An empty modelAndAssets gives this sync nothing to download or delete, with the
        // storefront folder deleted just before.
        standIn.write("assets.json", "{\"modelAndAssets\":{}}");
        long now = System.currentTimeMillis();
        // 12 * 3600000 ms is 12 hours. A last sync 9000 ms short of that ago keeps startIfTime
        // false; exactly 12 hours ago makes it start.
        kv.setValue("META_LAST_SYNC", "" + (now - 12 * 3600000 + 9000));
        assertFalse(AsyncAssetsAndMetadataSyncer.getInstance().startIfTime());
        kv.setValue("META_LAST_SYNC", "" + (now - 12 * 3600000));
        assertTrue(AsyncAssetsAndMetadataSyncer.getInstance().startIfTime());
        // This startIfTime also brings the first balance sync, so the test waits for assets sync
        // three and balance sync one.
        StandIn.idleUntil(() -> standIn.count(HighwayAssetsSyncFinishedEvent.class) == 3
                && standIn.count(HighwayBalanceSyncFinishedEvent.class) == 1, "both syncs");
        // With the folder deleted, the posted body lists an empty storefront array.
        standIn.await("\"assets\":{\"storefront\":[]}");
    }
}
