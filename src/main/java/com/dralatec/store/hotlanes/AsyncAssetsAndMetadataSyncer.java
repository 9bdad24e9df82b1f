/*
 * Keeps local storefront assets and store metadata in step with a server, running at most one sync
 * at a time. A singleton, driven by start() or by the interval check in startIfTime(), launches a
 * background task. That task posts the local asset list and the last update stamps, then applies
 * the server's answer: downloads, deletions, and economy, hook and design metadata. Downloads run
 * on one thread per file and meet at a barrier whose action finishes the sync. When nothing is
 * downloaded, the response handler clears the busy flag and posts the finished event; otherwise
 * that barrier action does. Progress and changes are announced on the event bus.
 */
package com.dralatec.store.hotlanes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValDatabase;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.data.StorefrontInfo;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayAssetsSyncStartedEvent;
import com.dralatec.store.events.HighwayMetadataChangedEvent;
import com.dralatec.store.events.HighwaySFPathChangedEvent;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;
import com.dralatec.store.hooks.HooksController;
import com.dralatec.store.net.NetUtils;
import com.dralatec.store.net.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the syncing of assets and metadata with the server.
 */
public class AsyncAssetsAndMetadataSyncer {

    private static final String TAG = "DRALATEC AsyncAssetsAndMetadataSyncer";
    /**
     * Created lazily by getInstance().
     */
    private static AsyncAssetsAndMetadataSyncer mInstance    = null;
    /**
     * Busy flag. start() sets it before the task launches, and whichever path ends the sync clears
     * it: an early failure, response handling without downloads, or the barrier action. While it
     * is true, start() refuses to launch another sync.
     */
    private boolean                             mSyncingAssetMeta = false;
    private static final ReentrantLock          sLock        = new ReentrantLock();
    /**
     * Key for the time in milliseconds of the last complete sync. It is written only when
     * deletions and metadata applied without error, and startIfTime() reads it to measure the
     * elapsed interval.
     */
    private static final String KEY_META_LAST_SYNC           = "META_LAST_SYNC";
    /**
     * Shared-preferences key holding the minimum number of hours between syncs; the constructor
     * seeds it with 12 when absent.
     */
    public static final String PREFS_HOURDIFF_META = "KL#G87";

    /**
     * Background task that performs one sync: it builds the request, posts it and hands the
     * response to processResponse. It returns no result, so outcomes show only through stored
     * values and bus events.
     */
    private class PrivAsyncAssetsAndMetadataSyncer
            extends AsyncTask<Object, Object, Object> {

        /**
         * Runs off the main thread. The request is the default payload plus an action of "assets"
         * and the local state from generateDralatecInfo. Any exception here, including one from
         * the network post, is logged and clears the busy flag; no finished event is posted on
         * these paths.
         */
        @Override
        protected String doInBackground(Object... params) {

            StoreUtils.LogDebug(TAG, "Trying to sync assets/metadata with server");
            try {
                JSONObject dralatecInfoJSON = generateDralatecInfo();

                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();

                // Without a payload nothing is sent, so the flag is cleared here to let a later
                // start() run.
                if (postData == null) {
                    mSyncingAssetMeta = false;
                    StoreUtils.LogError(TAG, "Couldn't sync assets/metadata because couldn't generate postData.");
                    return null;
                }
                postData.put("action", "assets");
                postData.put("dralatecInfo", dralatecInfoJSON);

                HttpResponse resp = NetUtils.post(postData, HotlanesConfig.HOTLANES_URL);
                processResponse(resp);
            } catch (Exception e) {
                StoreUtils.LogError(TAG, e.toString());
                mSyncingAssetMeta = false;
            }

            return null;
        }

        /**
         * Removes each local file the response lists under "delete"; a missing key means nothing
         * to delete. The first failure is logged and rethrown, so later entries are not processed
         * and the caller skips the metadata step.
         */
        private void syncDelete(JSONObject modelAndAssets) throws Exception {
            try {
                if (modelAndAssets.has("delete")) {
                    JSONArray deleteArr = modelAndAssets.getJSONArray("delete");

                    for (int i = 0; i < deleteArr.length(); i++) {
                        String url = deleteArr.getString(i);
                        HotlanesUtils.deleteFile(url);
                    }
                }
            } catch (Exception e) {
                StoreUtils.LogError(TAG, "Failed when trying to delete files. " + e.getMessage());
                throw e;
            }
        }

        /**
         * Applies the metadata block only when both the block and its update stamp are present;
         * otherwise it returns without change. Economy is applied first, then hook configurations,
         * then design. The new stamp is stored only after all three succeed, and any failure is
         * rethrown so syncDeleteAndMetadata reports it.
         */
        private void syncMetadata(JSONObject modelAndAssets, boolean eventOnChange) throws Exception {
            try {
                if (modelAndAssets.has("metadata") && modelAndAssets.has("metadataLastUpdate")) {

                    long metadataLastUpdate = modelAndAssets.getLong("metadataLastUpdate");
                    JSONObject metadata = modelAndAssets.getJSONObject("metadata");
                    KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

                    // Captured before any write so that both the economy rollback and the design
                    // rollback can restore it.
                    String oldStoreInfo = keyValueStorage.getValue(KeyValDatabase.keyMetaStoreInfo());
                    String oldStorefrontInfo;

                    // even though the economy metadata might have not been changed, we can't tell, we parse
                    // it again and create new StoreInfo from it.
                    if (metadata.has("economy")) {
                        JSONObject economy = metadata.getJSONObject("economy");
                        keyValueStorage.setValue(KeyValDatabase.keyMetaStoreInfo(), economy.toString());
                        // The stored text is kept only if StoreInfo can rebuild itself from it. On
                        // failure the previous text is put back and reloaded, and the throw marks
                        // the whole metadata step as failed.
                        if (!StoreInfo.initializeFromDB()) {
                            StoreUtils.LogError(TAG, "(AsyncAssetsAndMetadataSyncer) well that's weird, can't " +
                                    "initialize from DB after metadata-economy sync. reverting !");
                            keyValueStorage.setValue(KeyValDatabase.keyMetaStoreInfo(), oldStoreInfo);
                            if (!StoreInfo.initializeFromDB()) {
                                StoreUtils.LogError(TAG, "(AsyncAssetsAndMetadataSyncer) couldn't revert metadata-economy. ERROR!");
                            }
                            throw new Exception();
                        }
                    }

                    if (metadata.has("hooksConfigs")) {
                        JSONArray hooksConfigs = metadata.getJSONArray("hooksConfigs");

                        // Names of hook providers known before this sync. Each one named in the
                        // response is taken off this list, and the rest are removed from the
                        // database afterwards.
                        List<String> providers = HooksController.hooksProvidersNames();

                        if (hooksConfigs != null && hooksConfigs.length()>0) {
                            for (int i=0; i<hooksConfigs.length(); i++) {

                                // Each configuration is handed to the hooks controller before its
                                // provider name is read, so an entry missing "provider" is passed
                                // on first and then aborts the loop with a JSON error.
                                HooksController.addAndRestartStoreHook(HighwayUtils.JSONObjectToHashMap(hooksConfigs.getJSONObject(i)));

                                String providerStr = hooksConfigs.getJSONObject(i).getString("provider");
                                if (providers!=null && providers.contains(providerStr)) {
                                    providers.remove(providerStr);
                                }
                            }
                        }

                        // Example: with known providers A and B and a response listing only A, A
                        // is added and restarted and B is removed. An empty array leaves every
                        // known provider on the list, so all are removed.
                        if (providers!=null) {
                            for(String provider : providers) {
                                HooksController.removeHookFromDB(provider);
                            }
                        }
                    }

                    // even though the design metadata might have not been changed, we can't tell, we parse
                    // it again and create new StorefrontInfo from it.
                    if (metadata.has("design")) {
                        // Read only here, because it is needed only when design is part of this
                        // response.
                        oldStorefrontInfo = keyValueStorage.getValue(KeyValDatabase.keyMetaStorefrontInfo());

                        JSONObject design = metadata.getJSONObject("design");
                        keyValueStorage.setValue(KeyValDatabase.keyMetaStorefrontInfo(), design.toString());
                        // The rollback restores both design and economy, since the economy text
                        // may already have been replaced earlier in this same call.
                        if (!StorefrontInfo.getInstance().initializeFromDB()) {
                            StoreUtils.LogError(TAG, "(AsyncAssetsAndMetadataSyncer) well that's weird, can't " +
                                    "initialize from DB after metadata-design sync. reverting !");

                            keyValueStorage.setValue(KeyValDatabase.keyMetaStorefrontInfo(), oldStorefrontInfo);
                            keyValueStorage.setValue(KeyValDatabase.keyMetaStoreInfo(), oldStoreInfo);

                            // The non-short-circuit & makes both reloads run, and the error is
                            // logged only when both return false.
                            if (!StorefrontInfo.getInstance().initializeFromDB() &
                                !StoreInfo.initializeFromDB()) {
                                StoreUtils.LogError(TAG, "(AsyncAssetsAndMetadataSyncer) couldn't revert metadata-design-economy. ERROR!");
                            }
                            throw new Exception();
                        }
                    }

                    // Written only after economy and design both loaded. generateDralatecInfo sends
                    // this value back on the next request.
                    keyValueStorage.setValue(HotlanesConfig.KEY_METADATA_UPADTE, String.valueOf(metadataLastUpdate));
                    // The download path passes false here, because the barrier action posts the
                    // change event itself once the files are in place.
                    if (eventOnChange) {
                        BusProvider.getInstance().post(new HighwayMetadataChangedEvent());
                    }
                }
            } catch (Exception e) {
                StoreUtils.LogError(TAG, "Failed when trying to parse metadata. " + e.getMessage());
                throw e;
            }
        }

        /**
         * Returns true when at least one download was started, which tells processResponse that
         * the barrier action, not it, will finish the sync. An empty array starts nothing, returns
         * false and leaves the storefront untouched. A listed download needs "assetsLastUpdate" in
         * the response; without it this throws after the backup is made but before any downloader
         * starts.
         */
        private boolean syncAssets(JSONObject modelAndAssets, JSONArray downloadArr) throws Exception {
            try {
                boolean hasDownloads = false;

                if (downloadArr.length() > 0) {
                    // Readers are switched to the backup copy while downloads overwrite files in
                    // dralatec/storefront. AfterDownloads restores from the backup on failure,
                    // points readers back at dralatec/storefront, and then deletes the backup.
                    HotlanesUtils.copyOnFS("dralatec/storefront", "dralatec/storefront_bkp");
                    BusProvider.getInstance().post(new HighwaySFPathChangedEvent("dralatec/storefront_bkp"));

                    long assetsLastUpdate = modelAndAssets.getLong("assetsLastUpdate");
                    PrivAsyncAssetsAndMetadataSyncer.AfterDownloads afterDownloads = new AfterDownloads(assetsLastUpdate, modelAndAssets);
                    // One party per download, with AfterDownloads as the barrier action, so it
                    // runs once, on the thread of the last downloader to arrive. Example: three
                    // entries give a barrier of three parties, and the third await triggers the
                    // action.
                    CyclicBarrier barrier = new CyclicBarrier(downloadArr.length(), afterDownloads);

                    // will download the assets files and upon finish will sync the metadata and delete files.
                    for (int i=0; i<downloadArr.length(); i++) {
                        // Threads start only after the barrier exists, and each gets the same
                        // AfterDownloads, so a failing downloader can flag it before arriving.
                        new Thread(new AsyncFileDownloader(barrier, downloadArr.getJSONObject(i), afterDownloads), "Downloader " + i).start();
                    }

                    hasDownloads = true;
                }
                return hasDownloads;
            } catch (Exception e) {
                StoreUtils.LogError(TAG, "An error occurred while trying to prepare sync of assets (after response). error: " + e.getMessage());
                throw e;
            }
        }

        /**
         * Deletion runs before metadata, and if it fails the metadata is not applied. It returns
         * false instead of throwing, so each caller decides whether to store the sync time and,
         * after downloads, whether to restore the backup.
         */
        private boolean syncDeleteAndMetadata(JSONObject modelAndAssets, boolean eventOnChange) {

            boolean success;

            try {
                syncDelete(modelAndAssets);
                syncMetadata(modelAndAssets, eventOnChange);

                success = true;
            } catch (Exception e) {
                StoreUtils.LogError(TAG, "Failed to delete files or to sync metadata.");
                success = false;
            }

            return success;
        }

        /**
         * Handles the server reply; anything other than a present 200 response is logged and ends
         * the sync. A 200 body must hold "modelAndAssets". Downloads are started first; when there
         * are none, deletions and metadata are applied right away and the sync time is stored on
         * success. When downloads are pending, the busy flag and finished event are left to the
         * barrier action; otherwise they are handled at the end of this method.
         */
        private void processResponse(HttpResponse response) {

            boolean waitForDownloads = false;

            if (response != null &&
                    response.getStatusLine().getStatusCode() == 200) {
                try {
                    HttpEntity entity = response.getEntity();
                    String result = EntityUtils.toString(entity);

                    StoreUtils.LogDebug(TAG, "(AsyncAssetsAndMetadataSyncer) Got a success response " +
                            "from server with data: " + result);

                    JSONObject responseJSON = new JSONObject(result);
                    JSONObject modelAndAssets = responseJSON.getJSONObject("modelAndAssets");

                    // A response without "download" goes straight to deletion and metadata.
                    if (modelAndAssets.has("download")) {
                        JSONArray downloadArr = modelAndAssets.getJSONArray("download");

                        try {
                            waitForDownloads = syncAssets(modelAndAssets, downloadArr);
                        } catch (Exception e) {
                            StoreUtils.LogError(TAG, "So... assets sync had an error. Stopping here.");
                            mSyncingAssetMeta = false;
                            BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
                            return;
                        }
                    }

                    if (!waitForDownloads) {
                        if (syncDeleteAndMetadata(modelAndAssets, true)) {
                            StoreUtils.LogDebug(TAG,
                                    "Sync of metadata/delete completed (without waiting for downloads). "
                                            + "Updating last update time");
                            KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
                            // Stored as milliseconds since the epoch; startIfTime() measures the
                            // current time against it.
                            keyValueStorage.setValue(KEY_META_LAST_SYNC, String.valueOf(Calendar.getInstance().getTimeInMillis()));
                        } else {
                            StoreUtils.LogError(TAG, "Failed to sync delete/metadata. Leaving last" +
                                    " update time as is.");
                        }
                    }

                } catch (Exception e) {
                    // Errors such as malformed JSON or a missing "modelAndAssets" are only logged.
                    // With no downloads pending, the end of the method still releases the flag and
                    // posts the finished event.
                    StoreUtils.LogError(TAG, "General failure when syncing assets & metadata. " + e.toString());
                }
            } else {
                StoreUtils.LogError(TAG, "Got a server error or status code different than 200 or no response: "
                        + (response!=null?response.getStatusLine().getStatusCode():-1));
            }

            // Skipped only while downloader threads are running; AfterDownloads then clears the
            // flag and posts the event.
            if (!waitForDownloads) {
                mSyncingAssetMeta = false;
                BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
            }
        }

        /**
         * Builds the local-state part of the request: the paths found under the storefront
         * directory and the stored assets and metadata update stamps. A JSON error is logged, and
         * whatever was filled in so far is returned.
         */
        private JSONObject generateDralatecInfo() {
            KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
            JSONObject dralatecInfoJSON;

            dralatecInfoJSON = new JSONObject();
            try {
                JSONObject assetsJSON = new JSONObject();
                List<String> storefrontAssets = HotlanesUtils.getListPathsInLocalFS("dralatec/storefront");
                JSONArray storefrontAssetsJSON = new JSONArray();

                for (String asset : storefrontAssets) {
                    storefrontAssetsJSON.put(asset);
                }

                assetsJSON.put("storefront", storefrontAssetsJSON);
                dralatecInfoJSON.put("assets", assetsJSON);

                String assetsLastUpdate = keyValueStorage.getValue(HotlanesConfig.KEY_ASSETS_UPADTE);
                // Holds the stamp stored by the last download sync that fully succeeded, so the
                // server can tell which assets the device already has.
                dralatecInfoJSON.put("assetsLastUpdate",assetsLastUpdate);

                String metadataLastUpdate = keyValueStorage.getValue(HotlanesConfig.KEY_METADATA_UPADTE);
                // syncMetadata writes this only after economy, hooks and design all applied.
                dralatecInfoJSON.put("metadataLastUpdate",metadataLastUpdate);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, e.toString());
            }
            return dralatecInfoJSON;
        }

        /**
         * Downloads one asset to a path under the app's files directory, then waits at the shared
         * barrier. The barrier wait sits in a finally block, so a failed download still counts
         * toward the party total.
         */
        private class AsyncFileDownloader implements Runnable {

            private static final String TAG = "DRALATEC AsyncFilesDownloader";
            private JSONObject mUrlObject;
            private CyclicBarrier mBarrier;
            private PrivAsyncAssetsAndMetadataSyncer.AfterDownloads mAfterDownloads;

            public AsyncFileDownloader(CyclicBarrier barrier, JSONObject urlObject, PrivAsyncAssetsAndMetadataSyncer.AfterDownloads afterDownloads) {
                mBarrier = barrier;
                mUrlObject = urlObject;
                mAfterDownloads = afterDownloads;
            }

            /**
             * Each entry must carry "downloadUrl" and "localUrl". A missing key, an error status,
             * a path outside the files directory or an I/O error marks the download as failed.
             */
            public void run() {

                boolean failed = true;
                HttpClient httpclient = new DefaultHttpClient();

                try {
                    String downloadUrl = mUrlObject.getString("downloadUrl");
                    String localUrl = mUrlObject.getString("localUrl");

                    StoreUtils.LogDebug(TAG, "Downloading " + localUrl + " ...");

                    HttpGet getRequest = new HttpGet(downloadUrl);
                    HttpResponse response = httpclient.execute(getRequest);
                    // An error status fails the download: its body is not the asset.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new IOException("Got status " + response.getStatusLine().getStatusCode() + " for " + localUrl);
                    }

                    InputStream inStream = response.getEntity().getContent();

                    File rootPath = DralatecApp.getAppContext().getFilesDir();
                    // localUrl is resolved against the files directory, so a value such as
                    // "x/y.png" becomes the file y.png in folder x under it.
                    File file = new File(rootPath, localUrl);
                    String rootCanonical = rootPath.getCanonicalPath();
                    // Comparing canonical paths with a trailing separator rejects targets outside
                    // the directory, including ones reached through "..", and also rejects the
                    // directory itself. Example: "../other" resolves to a sibling of the files
                    // directory and fails the check.
                    if (!file.getCanonicalPath().startsWith(rootCanonical + File.separator)) {
                        throw new IOException("Local path is outside the files directory: " + localUrl);
                    }
                    // The parent directory is cut from the absolute path and created if missing,
                    // so nested local paths can be written.
                    String dirPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
                    new File(dirPath).mkdirs();
                    // The file is overwritten from the start, and try-with-resources closes it
                    // even when a read fails part way.
                    try (FileOutputStream fileOut = new FileOutputStream(file)) {
                        int bytesRead;
                        byte[] buffer = new byte[1024];
                        // Copies in 1 KB chunks until read reports the end of the stream.
                        while ((bytesRead = inStream.read(buffer)) > 0) {
                            fileOut.write(buffer, 0, bytesRead);
                        }
                    }
                    StoreUtils.LogDebug(TAG, "Finished downloading " + localUrl);

                    failed = false;
                } catch (FileNotFoundException e) {
                    StoreUtils.LogError(TAG, e.toString());
                } catch (ClientProtocolException e) {
                    StoreUtils.LogError(TAG, e.toString());
                } catch (IOException e) {
                    StoreUtils.LogError(TAG, e.toString());
                } catch (JSONException e) {
                    StoreUtils.LogError(TAG, e.toString());
                } finally {
                    // Closes the connection and with it the response's input stream.
                    httpclient.getConnectionManager().shutdown();
                    try {
                        // The failure flag is set before this thread arrives at the barrier; since
                        // the action runs only after every party arrives, it sees every recorded
                        // failure.
                        if (failed) {
                            mAfterDownloads.iFailed();
                        }
                        mBarrier.await();
                    } catch (InterruptedException e) {
                        StoreUtils.LogError(TAG, e.toString());
                    } catch (BrokenBarrierException e) {
                        StoreUtils.LogError(TAG, e.toString());
                    }
                }
            }
        }

        /**
         * Barrier action that finishes a download sync. It applies deletions and metadata only if
         * every download succeeded, and otherwise restores the storefront from the backup. It then
         * points readers back at the storefront, removes the backup and releases the busy flag.
         * Its state is shared by all downloaders of one sync.
         */
        private class AfterDownloads implements Runnable {

            private String TAG = "DRALATEC AfterDownloads";
            private long mAssetsLastUpdate;
            private JSONObject mModelAndAssets;
            /**
             * Starts true and can only turn false, so one failed download is enough to skip the
             * metadata step.
             */
            private boolean mSuccessAssets = true;

            public AfterDownloads(long assetsLastUpdate, JSONObject modelAndAssets) {
                mAssetsLastUpdate = assetsLastUpdate;
                mModelAndAssets = modelAndAssets;
            }

            /**
             * hangs around after all downloads were completed.
             * sums up the downloads and executes the delete & metadata sync
             */
            public void run() {

                // Set only when assets, deletions and metadata all succeeded; it decides whether
                // the metadata-changed event is posted below.
                boolean webNeedReload = false;

                if (mSuccessAssets) {
                    StoreUtils.LogDebug(TAG, "Successfully downloaded assets. syncing delete & metadata.");

                    // all files were downloaded, so delete and sync metadata now

                    if (syncDeleteAndMetadata(mModelAndAssets, false)){
                        StoreUtils.LogDebug(TAG,
                                "Sync of metadata/delete completed (after download). Updating last " +
                                        "update time.");
                        KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
                        // The assets stamp is stored only on this path, so after any failed
                        // download sync the server receives the old stamp again.
                        keyValueStorage.setValue(HotlanesConfig.KEY_ASSETS_UPADTE, ""+mAssetsLastUpdate);
                        keyValueStorage.setValue(KEY_META_LAST_SYNC, String.valueOf(Calendar.getInstance().getTimeInMillis()));
                        webNeedReload = true;
                    } else {
                        // The files were downloaded but deletion or metadata failed, so the
                        // storefront is replaced by the copy taken before the downloads.
                        StoreUtils.LogError(TAG, "Failed to sync delete/metadata. Leaving last " +
                                "update time as is.");
                        // restore the storefront from the backup
                        HotlanesUtils.copyOnFS("dralatec/storefront_bkp", "dralatec/storefront");
                    }
                } else {
                    // At least one downloader reported failure, so the storefront is replaced by
                    // the copy taken before the downloads and nothing else is applied.
                    StoreUtils.LogDebug(TAG, "Not all downloads finished. Leaving last update time as is.");

                    // because files weren't downloaded successfully
                    HotlanesUtils.copyOnFS("dralatec/storefront_bkp", "dralatec/storefront");
                }

                // Posted on every outcome, so readers leave the backup before it is deleted below.
                BusProvider.getInstance().post(new HighwaySFPathChangedEvent("dralatec/storefront"));

                if (webNeedReload) {
                    BusProvider.getInstance().post(new HighwayMetadataChangedEvent());
                }

                // The backup is removed only after readers have been switched back to the
                // storefront directory.
                HotlanesUtils.deleteRecursive("dralatec/storefront_bkp");

                mSyncingAssetMeta = false;

                BusProvider.getInstance().post(new HighwayAssetsSyncFinishedEvent());
            }

            /**
             * Called by a downloader before it reaches the barrier; nothing sets the flag back to
             * true.
             */
            public void iFailed() {
                mSuccessAssets = false;
            }
        }
    }

    /**
     * Launches a sync only when HotlanesPolice reports assets in the file system and the network
     * is available. It returns true only when a sync was launched. Because it is synchronized with
     * startIfTime, the busy check and set cannot interleave between calls to those methods, and a
     * second call while a sync runs returns false. The started event is posted before the task
     * runs.
     */
    public synchronized boolean start() {

        boolean started = false;

        if (HotlanesPolice.getInstance().isAssetsInFS() && NetworkStateReceiver.isNetworkAvailable(false)) {
            if (mSyncingAssetMeta) {
                StoreUtils.LogDebug(TAG, "Assets and Metadata sync is in progress. Can't sync assets and metadata.");
                return started;
            }

            mSyncingAssetMeta = true;

            StoreUtils.LogDebug(TAG, "Starting Assets & Metadata Sync ...");
            BusProvider.getInstance().post(new HighwayAssetsSyncStartedEvent());

            // The task is always created and executed on the main thread. Called there, it starts
            // directly; from any other thread it is posted to the main looper, and start() returns
            // true before the task exists.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                startSyncer();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startSyncer();
                    }
                });
            }
            started = true;
        } else {
            StoreUtils.LogDebug(TAG, "start() - assets - was called before there were assets in FS or no network.");
            started = false;
        }

        return started;
    }

    private void startSyncer() {
        HighwayUtils.asyncTaskExecute(new PrivAsyncAssetsAndMetadataSyncer());
    }

    /**
     * Starts a sync only when the configured number of whole hours has passed since the last
     * complete sync; with no stored time it goes straight to start(). It returns the result of
     * start(), or false when it is too early.
     */
    public synchronized boolean startIfTime() {

        KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();
        String lastMillisStr = keyValueStorage.getValue(KEY_META_LAST_SYNC);

        if (!TextUtils.isEmpty(lastMillisStr)) {
            long lastMillis = Long.parseLong(lastMillisStr);
            long nowMillis = Calendar.getInstance().getTimeInMillis();

            // Integer division truncates. A gap of 11 hours 59 minutes counts as 11, which with
            // the default of 12 returns false; a gap of 12 hours or more proceeds.
            long timeInHours = (nowMillis - lastMillis) / 1000 / 60 / 60;
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                    DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
            // A missing preference gives -1, and no non-negative gap is below -1, so the check
            // then never blocks.
            int etaMeta = prefs.getInt(PREFS_HOURDIFF_META, -1);

            if (timeInHours < etaMeta) {
                return false;
            }
        }

        return start();
    }

    /**
     * Reconnecting to the network triggers a sync attempt that respects the interval. Events
     * arrive only after the constructor's bus registration.
     */
    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayStatusNetworkConnectedEvent highwayStatusNetworkConnectedEvent) {
        startIfTime();
    }

    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayStatusNetworkDisconnectedEvent highwayStatusNetworkDisconnectedEvent) {
    }

    /**
     * Seeds the sync interval with 12 hours when none is stored, then subscribes to the bus, so
     * network events reach this instance from its creation on.
     */
    private AsyncAssetsAndMetadataSyncer() {
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
        int etaMeta = prefs.getInt(PREFS_HOURDIFF_META, -1);

        // if eta sync variables doesn't exist, we'll create it.
        // default value is 12 hours
        if (etaMeta == -1) {
            ObscuredSharedPreferences.Editor edit = prefs.edit();
            edit.putInt(PREFS_HOURDIFF_META, 12);
            edit.commit();
        }

        BusProvider.getInstance().register(this);
    }

    /**
     * Created on first call, and that call also registers the instance on the bus.
     */
    public static AsyncAssetsAndMetadataSyncer getInstance() {
        if (mInstance == null) {
            mInstance = new AsyncAssetsAndMetadataSyncer();
        }

        return mInstance;
    }
}
