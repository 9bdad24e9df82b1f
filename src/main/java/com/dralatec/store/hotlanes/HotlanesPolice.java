/*
 * Coordinates the local storefront files and the start of balance and asset/metadata syncs.
 * Construction registers on the bus and starts a thread. When Dralatec.isGenRun() returns true,
 * that thread clears stored storefront metadata, replaces the storefront folder in app files with
 * the bundled assets, points the web view at it and records the local time as the last asset and
 * metadata update, posting started and finished events around this. The thread then marks the
 * assets as present and calls sync, which is also called whenever the storefront opens.
 */
package com.dralatec.store.hotlanes;

import com.dralatec.store.BusProvider;
import com.dralatec.store.Dralatec;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValDatabase;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.events.HighwayInitFinishedEvent;
import com.dralatec.store.events.HighwayInitStartedEvent;
import com.dralatec.store.events.HighwayMetadataChangedEvent;
import com.dralatec.store.events.HighwaySFPathChangedEvent;
import com.dralatec.store.storefront.StorefrontController;
import com.dralatec.store.storefront.StorefrontWebView;
import com.dralatec.store.storefront.events.SFOpeningStoreEvent;
import com.squareup.otto.Subscribe;

/**
 * Makes sure that the server and the storefront are synced:
 *    Async syncing assets and metadata.
 *    Async syncing balances.
 */
public class HotlanesPolice {

    private static final String TAG = "DRALATEC HotlanesPolice";

    private static HotlanesPolice mInstance = null;

    /**
     * Set false while the storefront copy is rebuilt, and true once the startup thread gets past
     * that step, whether or not the rebuild ran or succeeded.
     */
    private boolean mAssetsInFS = false;

    /**
     * The constructor is public, so an instance created outside getInstance also registers on the
     * bus and runs the startup thread.
     */
    public HotlanesPolice() {
        StoreUtils.LogDebug(TAG, "HotlanesPolice is initializing ...");

        BusProvider.getInstance().register(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Dralatec.isGenRun()) {
                    mAssetsInFS = false;

                    BusProvider.getInstance().post(new HighwayInitStartedEvent());
                    try {
                        KeyValueStorage storage = StorageManager.getKeyValueStorage();
                        // Reset the relevant metadata (to make sure that we get a full refresh on the metadata).
                        storage.deleteKeyValue(KeyValDatabase.keyMetaStorefrontInfo());
                        storage.deleteKeyValue(KeyValDatabase.keyMetaStoreInfo());

                        // Deleting first means files no longer in the bundled assets do not
                        // survive the copy.
                        HotlanesUtils.deleteRecursive("dralatec/storefront");
                        HotlanesUtils.copyFileOrDirFromAssetsToLocalFS("dralatec/storefront");

                        BusProvider.getInstance().post(new HighwaySFPathChangedEvent("dralatec/storefront"));

                        Dralatec.resetGenCount();
                        String localGenTimeStr = "" + Dralatec.getLocalGenTime();
                        // Both update keys get the same local time, stored as a decimal string.
                        storage.setValue(HotlanesConfig.KEY_ASSETS_UPADTE, localGenTimeStr);
                        storage.setValue(HotlanesConfig.KEY_METADATA_UPADTE, localGenTimeStr);

                        BusProvider.getInstance().post(new HighwayMetadataChangedEvent());
                    } catch (Exception e) {
                        StoreUtils.LogError(TAG, "Unexpected error occurred on Highway initialization.");
                    } finally {
                        // Sent even when initialization failed, so a started event is always
                        // followed by a finished one.
                        BusProvider.getInstance().post(new HighwayInitFinishedEvent());
                    }
                }

                // Reached on both paths, so sync runs whether or not the rebuild happened.
                mAssetsInFS = true;

                sync();
            }
        }).start();
    }

    /**
     * Returns true if both the balances and the assets/metadata sync
     * requests have been issued to the server. Else false.
     */
    public synchronized boolean sync() {
        // Both calls always run; the result is true only if each syncer started, and false means
        // at least one was skipped.
        boolean balancesStartedSyncing = AsyncBalanceSyncer.getInstance().startIfTime();
        boolean metadataStartedSyncing = AsyncAssetsAndMetadataSyncer.getInstance().startIfTime();

        return balancesStartedSyncing && metadataStartedSyncing;
    }

    @Subscribe
    public void onSFOpeningStore(SFOpeningStoreEvent event) {
        sync();
    }

    @Subscribe
    public void onAssetsNeedReload(HighwayMetadataChangedEvent event) {
        // Any metadata change, including the one posted during startup, reloads the storefront web
        // content.
        StorefrontController.getInstance().reloadWeb();
    }

    @Subscribe
    public void onSFPathChanged(HighwaySFPathChangedEvent event) {
        String sfBasePathStr = "file://" + DralatecApp.getAppContext().getFilesDir().toString() + "/" + event.getPath();
        StorefrontWebView.setSFBasePath(sfBasePathStr);
    }

    /**
     * Singleton. Get public instance.
     *
     * @return Instance.
     */
    public static HotlanesPolice getInstance() {
        // Created on first call; later calls return the same instance.
        if (mInstance == null) {
            mInstance = new HotlanesPolice();
        }

        return mInstance;
    }

    public boolean isAssetsInFS() {
        return mAssetsInFS;
    }
}
