/*
 * Checks AmEngine signature updates from a file and from a local StandInServer that serves the
 * updates folder. Setup opens the engine, reads its database version and writes an update file one
 * version higher that holds a new signature. Each test passes an UpdateRecorder and compares its
 * events, which end with the old and new database versions. stop waits for idle before closing the
 * engine.
 */
package com.samsung.android.lib.seatbelt.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenrivio.TestSupport;
import com.zenrivio.TestSupport.Recorder;
import com.zenrivio.server.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signature updates from a file and from the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmEngineUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final AmEngine engine = new AmEngine();
    private StandInServer server;
    private String oldVersion;
    private String newVersion;
    private File updates;

    /**
     * Records a single progress event however often onProgress fires, so the expected lists stay
     * fixed; the latch lets a test wait for the first progress.
     */
    static class UpdateRecorder extends TestSupport.Events implements AmEngineUpdateCallback {
        final CountDownLatch progressed = new CountDownLatch(1);

        @Override
        public void onProgress(int current, int total) {
            if (!events.contains("progress")) {
                events.add("progress");
            }
            progressed.countDown();
        }

        @Override
        public void onCompleted(AmEngineInfo oldInfo, AmEngineInfo newInfo) {
            // The completion event carries both versions, so an update that installed nothing
            // shows the same version twice.
            complete("completed " + oldInfo.getDatabaseVersion() + " " + newInfo.getDatabaseVersion());
        }
    }

    @Before
    public void start() throws Exception {
        engine.open(context);
        oldVersion = engine.getInfo().getDatabaseVersion();
        // Takes the part after the first dot and adds one: with 1.100 the new version is 1.101.
        long next = Long.parseLong(oldVersion.substring(oldVersion.indexOf('.') + 1)) + 1;
        newVersion = "1." + next;
        updates = folder.newFolder("updates");
        String hex = "5a52562d4e45572d544852454154"; // ZRV-NEW-THREAT
        // The header line carries the new version number; the server is given this same folder, so
        // both update paths see this file.
        Files.write(new File(updates, "vsm_dru.dat").toPath(), Arrays.asList("MCSDAT 1 " + next,
                "1 EICAR-Test-File Standard 5 45494341522d5354414e444152442d414e544956495255532d544553542d46494c45",
                "4 Android.NewThreat C 1 " + hex), StandardCharsets.UTF_8);
        server = new StandInServer(0, null, null, updates);
        System.setProperty("mfe.update.url", "http://127.0.0.1:" + server.getPort() + "/update");
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // Runs after the server is stopped, and waits for idle so that close doesn't meet a
        // running update.
        TestSupport.awaitIdle(engine);
        engine.close();
    }


    @Test
    public void updateFromFileInstallsOnlyANewerPackage() throws Exception {
        String path = new File(updates, "vsm_dru.dat").getPath();
        UpdateRecorder first = new UpdateRecorder();
        engine.updateFromFile(path, first);
        assertEquals(Arrays.asList("completed " + oldVersion + " " + newVersion), first.await());
        assertEquals(newVersion, engine.getInfo().getDatabaseVersion());
        TestSupport.awaitIdle(engine);
        Recorder scan = new Recorder();
        engine.scanLocal("..ZRV-NEW-THREAT..".getBytes(StandardCharsets.US_ASCII), scan);
        // The signature added by the update is now detected in a byte scan.
        assertEquals("detected  Android.NewThreat " + AmScanResult.CAT_MALWARE + " "
                + AmScanResult.RISK_HIGH, scan.await().get(0));

        TestSupport.awaitIdle(engine);
        UpdateRecorder again = new UpdateRecorder();
        engine.updateFromFile(path, again);
        // The same file is no longer newer, so the update reports canceled and the version stays.
        assertEquals(Arrays.asList("canceled", "completed " + newVersion + " " + newVersion),
                again.await());

        TestSupport.awaitIdle(engine);
        UpdateRecorder bogus = new UpdateRecorder();
        engine.updateFromFile(folder.newFile("empty.dat").getPath(), bogus);
        // An empty file is refused with ERROR_CONNTECTION_FAILURE, the same code a stopped server
        // gives below.
        assertEquals(Arrays.asList("error " + AmErrorCode.ERROR_CONNTECTION_FAILURE,
                "completed " + newVersion + " " + newVersion), bogus.await());
    }

    @Test
    public void updateFromServerThenWithServerStopped() throws Exception {
        UpdateRecorder rec = new UpdateRecorder();
        engine.update("device-1", rec);
        // An update from the server reports progress, unlike the update from a file above.
        assertEquals(Arrays.asList("progress", "completed " + oldVersion + " " + newVersion), rec.await());
        assertEquals(newVersion, engine.getInfo().getDatabaseVersion());

        TestSupport.awaitIdle(engine);
        server.stop();
        UpdateRecorder down = new UpdateRecorder();
        engine.update("device-1", down);
        assertEquals(Arrays.asList("error " + AmErrorCode.ERROR_CONNTECTION_FAILURE,
                "completed " + newVersion + " " + newVersion), down.await());
        TestSupport.awaitIdle(engine);
    }

    @Test
    public void cancelDuringSlowDownloadAndNoSecondUpdate() throws Exception {
        // Slowed answers keep the first update running while the second is refused and the cancel
        // arrives.
        server.setDelayMillis(200);
        UpdateRecorder rec = new UpdateRecorder();
        engine.update("device-1", rec);
        try {
            engine.update("device-1", new UpdateRecorder());
            fail("a second update started");
        } catch (AmEngineUpdateException expected) {
        }
        // Waits for the download to start, so the cancel happens mid-download.
        assertTrue(rec.progressed.await(30, TimeUnit.SECONDS));
        engine.cancelUpdate();
        assertEquals(Arrays.asList("progress", "canceled", "completed " + oldVersion + " " + oldVersion),
                rec.await());
        assertEquals(AmEngine.STATUS_IDLE, engine.getStatus());
        // A two-second wait shows that the canceled download is not installed later.
        Thread.sleep(2000);
        assertEquals(oldVersion, engine.getInfo().getDatabaseVersion());
    }
}
