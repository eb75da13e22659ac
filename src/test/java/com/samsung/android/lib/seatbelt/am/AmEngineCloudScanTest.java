/*
 * Checks AmEngine cloud verdicts against a local StandInServer. Setup installs three apps and
 * writes a reputation list keyed by the SHA-256 of two of the APKs. It then starts the server on a
 * free port and points the mfe.cloud.url property at it before opening the engine. Each test waits
 * for idle, runs scanCloud with a Recorder and compares the event strings collected. stop closes
 * the engine, then the server.
 */
package com.samsung.android.lib.seatbelt.am;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenrivio.TestSupport;
import com.zenrivio.TestSupport.Recorder;
import com.zenrivio.server.StandInServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cloud scans against the reputation service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmEngineCloudScanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final AmEngine engine = new AmEngine();
    private StandInServer server;
    private File bankerApk;

    @Before
    public void start() throws Exception {
        // Kept in a field because the byte scan in the second test reads this APK again.
        bankerApk = TestSupport.makeApk(folder.getRoot(), "com.example.banker", "steals");
        File goodApk = TestSupport.makeApk(folder.getRoot(), "com.example.notes", "notes");
        TestSupport.install(context, "com.example.banker", bankerApk);
        TestSupport.install(context, "com.example.notes", goodApk);
        TestSupport.install(context, "com.example.fresh",
                TestSupport.makeApk(folder.getRoot(), "com.example.fresh", "never seen"));
        File list = folder.newFile("reputations.txt");
        // The fresh app has no line, so it exercises the answer for an unknown hash.
        Files.write(list.toPath(), Arrays.asList(
                sha256(bankerApk) + " 0 H mwname=Android.FakeBank.A mwtypesdb=6",
                sha256(goodApk) + " 0 G"), StandardCharsets.UTF_8);
        // Port 0 lets the server take any free port; getPort then gives the one it got.
        server = new StandInServer(0, list, null, null);
        System.setProperty("mfe.cloud.url", "http://127.0.0.1:" + server.getPort() + "/cloud");
        engine.open(context);
    }

    @After
    public void stop() {
        engine.close();
        server.stop();
    }

    private static String sha256(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
        // BigInteger(1, ...) reads the digest as positive and %064x pads to 64 hex digits, so a
        // digest starting with a zero byte still yields the full hash that keys the list.
        return String.format("%064x", new BigInteger(1, digest));
    }

    private List<String> scan(String pkg) throws Exception {
        // The engine refuses a scan while another is running, so each scan first waits for idle.
        TestSupport.awaitIdle(engine);
        Recorder rec = new Recorder();
        engine.scanCloud(pkg, rec);
        return rec.await();
    }

    @Test
    public void cloudVerdictsForListedRatedAndUnknownApps() throws Exception {
        // The listed malware name comes back without its last dotted part.
        assertEquals(Arrays.asList("detected com.example.banker Android.FakeBank "
                + AmScanResult.CAT_MALWARE + " " + AmScanResult.RISK_HIGH,
                "scanned com.example.banker", "completed"), scan("com.example.banker"));
        assertEquals(Arrays.asList("clean com.example.notes", "scanned com.example.notes",
                "completed"), scan("com.example.notes"));
        // An unlisted hash still reports detected, with a null name and zero category and risk.
        assertEquals(Arrays.asList("detected com.example.fresh null 0 0",
                "scanned com.example.fresh", "completed"), scan("com.example.fresh"));
        // An app whose APK can't be read gets no verdict, and the scan still completes.
        TestSupport.install(context, "com.example.gone", new File(folder.getRoot(), "gone.apk"));
        assertEquals(Arrays.asList("completed"), scan("com.example.gone"));
    }

    @Test
    public void cloudScanOfSeveralPackagesAndOfApkBytes() throws Exception {
        Recorder rec = new Recorder();
        engine.scanCloud(new String[] { "com.example.notes", "com.example.banker" }, rec);
        List<String> events = rec.await();
        // Two verdicts, two scanned events and one completed; contains is used because the order
        // of the two packages isn't asserted.
        assertEquals(events.toString(), 5, events.size());
        assertEquals(true, events.contains("clean com.example.notes"));
        assertEquals(true, events.contains("detected com.example.banker Android.FakeBank "
                + AmScanResult.CAT_MALWARE + " " + AmScanResult.RISK_HIGH));

        TestSupport.awaitIdle(engine);
        Recorder bytes = new Recorder();
        engine.scanCloud(Files.readAllBytes(bankerApk.toPath()), bytes);
        // A byte scan has no package, so the verdict carries an empty name (hence the double
        // space) and no scanned event follows.
        assertEquals(Arrays.asList("detected  Android.FakeBank " + AmScanResult.CAT_MALWARE + " "
                + AmScanResult.RISK_HIGH, "completed"), bytes.await());
    }

    @Test
    public void serviceDownOrFailingMapsToErrors() throws Exception {
        // The worker's connection takes the property's timeout: a negative one can't connect.
        engine.setProperty(AmEngine.PROP_KEY_CONNECTION_TIMEOUT, "-1");
        // Each failure reports its error, then canceled, then completed.
        assertEquals(Arrays.asList("error " + AmErrorCode.ERROR_TIMEOUT, "canceled", "completed"),
                scan("com.example.notes"));
        engine.setProperty(AmEngine.PROP_KEY_CONNECTION_TIMEOUT, "10000");

        server.setStatus("/cloud", 500);
        assertEquals(Arrays.asList("error " + AmErrorCode.ERROR_NETWORK_IO, "canceled", "completed"),
                scan("com.example.notes"));
        // The failed scan's cloud error does not carry over to the next scans of this engine.
        server.setStatus("/cloud", 200);
        TestSupport.awaitIdle(engine);
        Recorder plain = new Recorder();
        engine.scanLocal("plain text".getBytes(StandardCharsets.US_ASCII), plain);
        assertEquals(Arrays.asList("clean ", "completed"), plain.await());
        assertEquals(Arrays.asList("clean com.example.notes", "scanned com.example.notes",
                "completed"), scan("com.example.notes"));
        server.stop();
        // Gives the stopped server time to close its socket, so the next scan cannot connect.
        Thread.sleep(200);
        assertEquals(Arrays.asList("error " + AmErrorCode.ERROR_CONNTECTION_FAILURE, "canceled",
                "completed"), scan("com.example.notes"));
        // Waits for idle so that the close in stop does not meet a running scan.
        TestSupport.awaitIdle(engine);
    }
}
