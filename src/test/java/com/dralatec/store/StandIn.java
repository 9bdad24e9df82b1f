/*
 * Starts a second JVM running stubs/HighwayStandIn.java on two free local ports with a temp data
 * folder, so Robolectric tests can talk to it over HTTP. A reader thread copies each line the
 * process prints into lines, and await polls those lines while idling the main looper.
 * pointSettings writes the process's URLs into the obscured preferences, and the object can also
 * subscribe to the bus to keep every posted event. Call start before await, and write data files
 * before start.
 */
package com.dralatec.store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dralatec.example.ExampleAssets;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.hooks.IStoreHook;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the highway stand-in (stubs/HighwayStandIn.java) as its own process on free
 * local ports, records what it prints, and records the events posted on the bus.
 */
public class StandIn {
    /**
     * Both ports are picked once when the object is built and kept across restarts, so the URLs
     * written by pointSettings stay valid after stop and start.
     */
    public final int httpPort = freePort();
    public final int drivewayPort = freePort();
    public final File dataDir;
    public final List<String> lines = new ArrayList<String>();
    public final List<Object> events = new ArrayList<Object>();
    private Process mProcess;

    /**
     * Seeds the data folder with an empty balance object, assets with an empty modelAndAssets, and
     * no driveway lines; tests may overwrite these with write before start.
     */
    public StandIn() throws Exception {
        dataDir = Files.createTempDirectory("highway").toFile();
        write("balances.json", "{}");
        write("assets.json", "{\"modelAndAssets\":{}}");
        write("driveway.txt", "");
    }

    /** Points the highway and driveway settings at this stand-in. */
    public void pointSettings() {
        new ObscuredSharedPreferences(DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE))
                .edit().putString("II#PHW9", "http://127.0.0.1:" + httpPort + "/")
                .putString("II#OIS2", "http://127.0.0.1:" + drivewayPort + "/").commit();
    }

    /** Dralatec.initialize with the example economy, the master key "mk" and no hooks; more params as key, value. */
    public static void initialize(Object... moreParams) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("masterKey", "mk");
        params.put("androidPublicKey", "pk");
        params.put("customSecret", "cs");
        // moreParams is read as key, value pairs; an odd length throws on the last key, and a
        // later key replaces a default such as customSecret.
        for (int i = 0; i < moreParams.length; i += 2) {
            params.put((String) moreParams[i], moreParams[i + 1]);
        }
        Dralatec.initialize(new ExampleAssets(), params, new ArrayList<IStoreHook>());
    }

    /** Records every event posted on the bus from now on. */
    public void recordEvents() {
        BusProvider.getInstance().register(this);
    }

    /**
     * Subscribing to Object makes Otto deliver every event posted on the bus to this method.
     */
    @Subscribe
    public void onEvent(Object event) {
        // events is touched by posting threads and the test thread, so every access takes its
        // lock.
        synchronized (events) {
            events.add(event);
        }
    }

    public int count(Class<?> type) {
        synchronized (events) {
            int n = 0;
            for (Object e : events) {
                // isInstance also counts subclasses of type.
                n += type.isInstance(e) ? 1 : 0;
            }
            return n;
        }
    }

    public void write(String name, String content) throws Exception {
        File file = new File(dataDir, name);
        // mkdirs lets a name with subfolders be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the stand-in (again) and waits until it listens; earlier printed lines are dropped. */
    public StandIn start() throws Exception {
        // Clearing first means await can't match a line printed by an earlier run of the process.
        synchronized (lines) {
            lines.clear();
        }
        // Runs the test JVM's own java in source-file mode with stderr merged into stdout, so
        // errors land in lines too; the path is relative, so the working directory must hold the
        // stubs folder.
        mProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighwayStandIn.java",
                "" + httpPort, "" + drivewayPort, dataDir.getPath()).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // readLine returns null, ending the thread, once the process exits and its
                    // output closes.
                    for (String line; (line = reader.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (Exception e) {
                    // the process ended
                }
            }
        }).start();
        // start returns only after a printed line contains this text, or fails the test after 20
        // seconds.
        await("highway stand-in ready");
        return this;
    }

    /**
     * waitFor blocks until the process has exited, so a following start doesn't overlap the old
     * process on the same ports.
     */
    public void stop() throws Exception {
        mProcess.destroy();
        mProcess.waitFor();
    }

    /** Waits for a printed line holding all the given parts and returns it. */
    public String await(final String... parts) throws Exception {
        // A one-element array lets the inner class hand the match back; the first line in print
        // order that holds every part wins.
        final String[] found = new String[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (lines) {
                    for (String line : lines) {
                        boolean all = true;
                        for (String part : parts) {
                            all &= line.contains(part);
                        }
                        if (all) {
                            found[0] = line;
                            return true;
                        }
                    }
                    return false;
                }
            }
        }, "a stand-in line with " + String.join(" ", parts));
        return found[0];
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void idleUntil(Callable<Boolean> condition, String what) throws Exception {
        // Each round idles the main looper so queued main-thread work and bus events run, then
        // sleeps 50 ms to let the process and background threads move on.
        long until = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > until) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static int freePort() {
        // Binding port 0 lets the OS pick a free port; the socket is closed right away so the
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
