/*
 * Checks AmEngine scanning through its local engine. Each test runs on a freshly opened engine
 * that @After closes. It installs small APKs from TestSupport.makeApk that do or don't carry a
 * test signature, then compares the event strings a Recorder collects. Beyond verdicts it covers
 * the static count of opened engines and the ScanEnginePool thread mode, answers served from
 * DeltaScanManager's stored record, one-scan-at-a-time and cancel rules, and property checks.
 */
package com.samsung.android.lib.seatbelt.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenrivio.DeltaScanManager;
import com.zenrivio.ScanEnginePool;
import com.zenrivio.TestSupport;
import com.zenrivio.TestSupport.Recorder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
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

/** AmEngine on the MCS engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmEngineLocalScanTest {

    /**
     * Content that the local engine reports as Android.TestDropper, malware with high risk, as the
     * expected events below show.
     */
    static final String DROPPER = "ZRV-TEST-DROPPER-SIGNATURE";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final AmEngine engine = new AmEngine();

    @Before
    public void openEngine() {
        engine.open(context);
    }

    @After
    public void closeEngine() {
        engine.close();
    }

    private String installApp(String pkg, String dexText) throws Exception {
        TestSupport.install(context, pkg, TestSupport.makeApk(folder.getRoot(), pkg, dexText));
        return pkg;
    }

    @Test
    public void openGivesVersionsAndCountsEnginesAndCoreMode() throws Exception {
        assertEquals("1.0", engine.getInfo().getEngineVersion());
        assertEquals("1.100", engine.getInfo().getDatabaseVersion());
        // The count is static over all AmEngine instances, so it reads 1 here only because @After
        // closes each test's engine.
        assertEquals(1, AmEngine.getOpenedEngineCount());
        AmEngine second = new AmEngine();
        second.open(context, AmEngine.USE_ALL_CORES);
        assertEquals(2, AmEngine.getOpenedEngineCount());
        // Opening with USE_ALL_CORES switches the shared pool to MAX; once only the default engine
        // is left, it goes back to COOP.
        assertEquals(ScanEnginePool.ThreadMode.MAX, poolMode());
        second.close();
        assertEquals(1, AmEngine.getOpenedEngineCount());
        assertEquals(ScanEnginePool.ThreadMode.COOP, poolMode());
        // Closing again, or closing an engine never opened, changes nothing.
        second.close();
        new AmEngine().close();
        assertEquals(1, AmEngine.getOpenedEngineCount());
    }

    private static Object poolMode() throws Exception {
        // Reads the pool's private mode field by reflection; renaming that field breaks this
        // helper at run time, not at compile time.
        Field mode = ScanEnginePool.class.getDeclaredField("mode");
        mode.setAccessible(true);
        return mode.get(ScanEnginePool.getInstance());
    }

    @Test
    public void scanLocalPackageReportsThreatThenScannedThenCompleted() throws Exception {
        String pkg = installApp("com.example.infected", "code " + DROPPER + " more");
        Recorder rec = new Recorder();
        engine.scanLocal(pkg, rec);
        assertEquals(Arrays.asList("detected com.example.infected Android.TestDropper "
                + AmScanResult.CAT_MALWARE + " " + AmScanResult.RISK_HIGH,
                "scanned com.example.infected", "completed"), rec.await());
    }

    @Test
    public void unchangedPackageIsAnsweredFromTheScanRecord() throws Exception {
        File apk = TestSupport.makeApk(folder.getRoot(), "com.example.delta", DROPPER);
        TestSupport.install(context, "com.example.delta", apk);
        Recorder first = new Recorder();
        engine.scanLocal("com.example.delta", first);
        assertTrue(first.await().get(0).startsWith("detected"));
        // Polls up to 100 times 50 ms, about five seconds, for the first scan's record to be
        // written, then waits 200 ms more.
        for (int i = 0; i < 100 && !DeltaScanManager.getInstance(context).isQueueEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // Same size and time, other content: only the stored record still knows the threat.
        long modified = apk.lastModified();
        // Replacing the single Z keeps the content the same length, so the rebuilt APK has the old
        // size. After setLastModified it also has the old time, while no longer carrying the
        // signature.
        TestSupport.makeApk(folder.getRoot(), "com.example.delta", DROPPER.replace('Z', 'Q'));
        assertTrue(apk.setLastModified(modified));
        TestSupport.awaitIdle(engine);
        Recorder second = new Recorder();
        engine.scanLocal("com.example.delta", second);
        // Equal events show that the verdict came from the record, since a fresh scan would find
        // nothing.
        assertEquals(first.events, second.await());
    }

    @Test
    public void scanLocalCleanPackageAndMissingPackage() throws Exception {
        String pkg = installApp("com.example.clean", "nothing to see");
        Recorder rec = new Recorder();
        engine.scanLocal(pkg, rec);
        assertEquals(Arrays.asList("clean com.example.clean", "scanned com.example.clean",
                "completed"), rec.await());

        Recorder missing = new Recorder();
        TestSupport.awaitIdle(engine);
        engine.scanLocal("com.example.not.installed", missing);
        // A package that isn't installed yields no verdict, only completed.
        assertEquals(Arrays.asList("completed"), missing.await());
    }

    @Test
    public void scanLocalPackagesGivesOneVerdictEach() throws Exception {
        String bad = installApp("com.example.adware", "ZRV-TEST-ADWARE-SIGNATURE");
        String good = installApp("com.example.good", "plain");
        Recorder rec = new Recorder();
        engine.scanLocal(new String[] { bad, good }, rec);
        List<String> events = rec.await();
        // The adware signature maps to CAT_RISKY and RISK_MEDIUM, unlike the dropper's malware and
        // high risk.
        assertTrue(events.toString(), events.contains("detected com.example.adware Android.TestAdware "
                + AmScanResult.CAT_RISKY + " " + AmScanResult.RISK_MEDIUM));
        assertTrue(events.toString(), events.contains("clean com.example.good"));
        // Five events: a verdict and a scanned event per package, plus completed.
        assertEquals(events.toString(), 5, events.size());
    }

    @Test
    public void scanLocalBytesWithAndWithoutSignature() throws Exception {
        Recorder rec = new Recorder();
        engine.scanLocal("X5O!P%@AP EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
                .getBytes(StandardCharsets.US_ASCII), rec);
        // Byte scans name no package, so the verdict has an empty name and no scanned event
        // follows.
        assertEquals(Arrays.asList("detected  EICAR-Test-File " + AmScanResult.CAT_MALWARE + " "
                + AmScanResult.RISK_HIGH, "completed"), rec.await());

        TestSupport.awaitIdle(engine);
        Recorder clean = new Recorder();
        engine.scanLocal("harmless".getBytes(StandardCharsets.US_ASCII), clean);
        assertEquals(Arrays.asList("clean ", "completed"), clean.await());
    }

    @Test
    public void secondScanIsRefusedAndCancelEndsTheScan() throws Exception {
        // Forty packages keep the scan running long enough for the refused second scan, the
        // progress read and the cancel below.
        String[] many = new String[40];
        for (int i = 0; i < many.length; i++) {
            many[i] = installApp("com.example.many" + i, "filler " + i);
        }
        Recorder rec = new Recorder();
        engine.scanLocal(many, rec);
        try {
            engine.scanLocal("x".getBytes(StandardCharsets.US_ASCII), new Recorder());
            fail("a second scan started");
        } catch (AmScanException expected) {
        }
        int progress = engine.getProgress();
        // Progress is read mid-scan and must stay within 0 to 100.
        assertTrue(progress >= 0 && progress <= 100);
        engine.cancelScan();
        List<String> events = rec.await();
        // Only the last two events are fixed; how many verdicts arrive before the cancel varies.
        assertEquals(Arrays.asList("canceled", "completed"),
                events.subList(events.size() - 2, events.size()));
        assertEquals(AmEngine.STATUS_IDLE, engine.getStatus());
        try {
            // Cancelling with no scan running throws rather than doing nothing.
            engine.cancelScan();
            fail("cancel while idle");
        } catch (AmScanException expected) {
        }
    }

    @Test
    public void propertiesRefuseBadValuesAndUnknownKeys() throws Exception {
        assertEquals("10000", engine.getProperty(AmEngine.PROP_KEY_CONNECTION_TIMEOUT));
        try {
            engine.setProperty(AmEngine.PROP_KEY_CONNECTION_TIMEOUT, "abc");
            fail("bad value accepted");
        } catch (AmEnginePropertyException expected) {
        }
        try {
            engine.setProperty("PROP_UNKNOWN", "1");
            fail("unknown key accepted");
        } catch (AmEnginePropertyException expected) {
        }
        // setProperty returns the value it replaced, and the new value reads back as given.
        assertEquals("10000", engine.setProperty(AmEngine.PROP_KEY_CONNECTION_TIMEOUT, "2500"));
        assertEquals("2500", engine.getProperty(AmEngine.PROP_KEY_CONNECTION_TIMEOUT));
    }

}
