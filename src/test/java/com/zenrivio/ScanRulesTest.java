/*
 * Unit checks on the pieces the scan jobs combine, each run against real classes under
 * Robolectric. They cover the policy that picks between two reports, ScanResultFactory turning a
 * cloud TrustReputation into a Threat, the cloud XML parser and the APK enumerator. They also
 * cover DeviceScanner reporting a file once across several data source types, the reputation
 * database's upgrade of an old file, and the splitting of infection records into HTTP posts. The
 * batch test writes the server URL and key itself, because buildReports reads them from the
 * process-wide CloudReputationDb.
 */
package com.zenrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.lib.seatbelt.am.AmEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the scan jobs rest on: report choice, cloud verdicts, enumeration, report batches and
 * the reputation store's upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void policyChoosesReportsAboveThresholdAndTheStrongerOfTwo() {
        ScanItem item = new ByteSource(new byte[0], "p", "n");
        ScanReport weak = ScanReport.create(item, new Threat[0], 0);
        ScanReport strong = ScanReport.create(item, new Threat[0], 10);
        DefaultScanPolicy policy = new DefaultScanPolicy();
        // choose(held, candidate): with nothing held, a score of 0 is accepted and -1 is not, so
        // the threshold lies between them.
        assertSame(weak, policy.choose(null, weak));
        assertNull(policy.choose(null, ScanReport.create(item, new Threat[0], -1)));
        // Order does not matter: score 10 wins whether it is held or offered.
        assertSame(strong, policy.choose(weak, strong));
        assertSame(strong, policy.choose(strong, weak));
        // A candidate with null bytes and a null threat array yields null, even at score 10
        // against a held score of 0.
        assertNull(policy.choose(weak, ScanReport.create(new ByteSource(null, "q", "m"), null, 10)));
        assertNull(policy.choose(null, null));
    }

    @Test
    public void cloudVerdictFollowsMalwareInfoOrRating() {
        TrustReputation named = new TrustReputation("com.example.a");
        // Malware info with code 6 names the threat after the info and maps it to Trojan in the
        // Malware category.
        named.malwareInfo = new MalwareInfo("Android.Spy", "B", 0, 6);
        Threat threat = ScanResultFactory.createScanResult(context, named, 10);
        assertEquals("Android.Spy", threat.getName());
        assertEquals(Threat.ThreatType.Trojan, threat.getType());
        assertEquals(Threat.DetectionCategory.Malware, threat.getCategory());

        TrustReputation medium = new TrustReputation("com.example.b");
        // Without malware info, rating 3 gives a Suspicious PUP whose name starts with
        // "Suspicious".
        medium.rating = 3;
        threat = ScanResultFactory.createScanResult(context, medium, 10);
        assertEquals(Threat.ThreatType.Suspicious, threat.getType());
        assertEquals(Threat.DetectionCategory.PUP, threat.getCategory());
        assertTrue(threat.getName().startsWith("Suspicious"));

        TrustReputation good = new TrustReputation("com.example.c");
        // Rating 1 yields no threat, and so does malware info whose code is -1.
        good.rating = 1;
        assertNull(ScanResultFactory.createScanResult(context, good, 10));
        TrustReputation absent = new TrustReputation("com.example.d");
        absent.malwareInfo = new MalwareInfo("X", null, 0, -1);
        assertNull(ScanResultFactory.createScanResult(context, absent, 10));

        // A target whose hash code has fewer than five digits lends all of them to the name.
        TrustReputation shortName = new TrustReputation("a");
        // "a".hashCode() is 97, two digits. Rating 4 names the threat after ThreatType.Malware, so
        // the expected name is that name followed by 97.
        shortName.rating = 4;
        assertEquals(Threat.ThreatType.Malware.getName() + "97",
                ScanResultFactory.createScanResult(context, shortName, 10).getName());
    }

    @Test
    public void appsAndDexEntriesEqualIgnoringCaseHashAlike() {
        AppInfo upper = new AppInfo();
        upper.setAppHash("ABCDEF");
        AppInfo lower = new AppInfo();
        lower.setAppHash("abcdef");
        // Hashes differing only in case make equal AppInfo objects with equal hash codes, since
        // the HashSet keeps just one.
        assertEquals(1, new HashSet<AppInfo>(Arrays.asList(upper, lower)).size());
        // DexHash also compares its entry name and its hash without regard to case.
        assertEquals(1, new HashSet<AppInfo.DexHash>(Arrays.asList(new AppInfo.DexHash("Classes.dex", "AB"),
                new AppInfo.DexHash("classes.dex", "ab"))).size());
    }

    @Test
    public void cloudResponseSplitsMalwareNameAndReadsRatings() {
        CloudResponseParser parser = new CloudResponseParser(context);
        // The error element supplies code 7 and the rating letter h reads as 4. mwname "A.B.c"
        // splits at its last dot into name "A.B" and description "c", and mwtypesdb gives code 5.
        ScanResponse response = parser.parse("<response>"
                + "<error code=\"7\">late</error><app hash=\"h1\" name=\"p1\"><result>0</result>"
                + "<reputation><trust><rating>h</rating><prop name=\"mwname\">A.B.c</prop>"
                + "<prop name=\"mwtypesdb\">5</prop><prop name=\"lang\">x</prop></trust></reputation>"
                + "</app></response>", "en_US");
        assertEquals(7, response.getErrCode());
        TrustReputation trust = response.results.get(0).request;
        assertEquals(4, trust.rating);
        assertEquals("A.B", trust.malwareInfo.getName());
        assertEquals("c", trust.malwareInfo.getDescription());
        assertEquals(5, trust.malwareInfo.getCode());
        assertEquals(1, trust.descriptions.size());
        // A later document without a response element takes nothing from this one.
        assertNull(parser.parse("<answer/>", "en_US"));
        // A truncated document also gives null rather than an exception.
        assertNull(parser.parse("<response><app", "en_US"));
    }

    @Test
    public void apkEnumeratorWalksDirectoriesWrapsApksAndHonoursItsLimit() throws Exception {
        // Layout: d/a.apk and d/sub/b.txt; the walk has to descend into sub to find the text file.
        File dir = folder.newFolder("d");
        new File(dir, "a.apk").createNewFile();
        new File(dir, "sub").mkdir();
        new File(dir, "sub/b.txt").createNewFile();
        ApkEnumerator all = new ApkEnumerator(context, dir.getPath());
        List<String> kinds = new ArrayList<String>();
        while (all.hasMore()) {
            ScanItem item = all.nextItem();
            kinds.add(item.getClass().getSimpleName() + ":" + new File(item.getPath()).getName());
        }
        // APK files come back as ApkObject and other files as FileItem, in this order.
        assertEquals(Arrays.asList("ApkObject:a.apk", "FileItem:b.txt"), kinds);
        // rewind starts the walk again from the first root.
        all.rewind();
        assertTrue(all.hasMore());

        // Roots may mix a directory and a package name; with a limit of 1, only one item comes out
        // although another root remains.
        ApkEnumerator limited = new ApkEnumerator(context, Arrays.asList(dir.getPath(), "no.such.pkg"));
        limited.setLimit(1);
        assertTrue(limited.nextItem() != null);
        assertTrue(!limited.hasMore());
    }

    @Test
    public void enumeratorNamingNoTypeIsScannedOnceForSeveralTypes() throws Exception {
        AmEngine engine = new AmEngine();
        engine.open(context);
        File file = folder.newFile("plain.txt");
        Files.write(file.toPath(), "plain".getBytes(StandardCharsets.US_ASCII));
        final List<String> cleans = new CopyOnWriteArrayList<String>();
        final CountDownLatch finished = new CountDownLatch(1);
        DeviceScanner scanner = new DeviceScanner(context);
        // Overriding getType to return null gives an enumerator that names no data source type.
        scanner.addEnumerator(new FileEnumerator(context, file.getPath()) {
            @Override
            public String getType() {
                return null;
            }
        });
        scanner.addScanner(new McsScanner(context));
        scanner.addListener(new DeviceScanner.ScanListener() {
            public void onScanStarting() {
            }

            public void onThreatFound(ScanReport report) {
            }

            public void onScanned(Scanner s, ScanItem item) {
            }

            public void onItemClean(ScanItem item, int scannerCount) {
                cleans.add(item.getPath());
            }

            public void onScanFinished(DeviceScanner.ScanResult result, List<ScanReport> reports) {
                finished.countDown();
            }
        });
        // The scan starts with two types, FILE and DATA, yet the single file must be reported
        // clean exactly once.
        assertTrue(scanner.startScan(Arrays.asList(DataSourceType.FILE.getValue(),
                DataSourceType.DATA.getValue())));
        // onScanFinished releases the latch; the 30 seconds bound a scan that never finishes.
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(file.getPath()), cleans);
        engine.close();
    }

    @Test
    public void upgradeFromVersionFourKeepsTheStoredSettings() {
        // Builds the old database by hand: a Configration table holding one row under the key
        // uuid.
        SQLiteDatabase old = context.openOrCreateDatabase("v4", 0, null);
        old.execSQL("CREATE TABLE Configration (key TEXT UNIQUE DEFAULT NULL, value TEXT DEFAULT NULL)");
        ContentValues row = new ContentValues();
        row.put("key", "uuid");
        row.put("value", "kept");
        old.insert("Configration", null, row);
        // setVersion stores the schema version that the helper compares with its own when it opens
        // the file.
        old.setVersion(4);
        old.close();
        // DbHelper is an inner class, so it needs the CloudReputationDb instance;
        // getWritableDatabase opens the file named v4 and upgrades it.
        SQLiteDatabase upgraded = CloudReputationDb.getInstance(context).new DbHelper(context, "v4")
                .getWritableDatabase();
        Cursor c = upgraded.rawQuery("SELECT value FROM Configration", null);
        assertTrue(c.moveToFirst());
        // The value stored before the upgrade is still there afterwards.
        assertEquals("kept", c.getString(0));
        c.close();
        upgraded.close();
    }

    @Test
    public void infectionRecordsGoOutInBatchesOfSixteen() {
        // buildReports reads the server URL and key from config, so both are set first; nothing in
        // this test sends the requests.
        CloudReputationDb.getInstance(context).setConfig("s_infection_server_url", "http://127.0.0.1:1/r");
        CloudReputationDb.getInstance(context).setConfig("s_infection_server_key", "k");
        List<InfectionRecord> records = new ArrayList<InfectionRecord>();
        for (int i = 0; i < 40; i++) {
            InfectionRecord r = new InfectionRecord();
            r.hash = "h" + i;
            r.name = "n" + i;
            r.malType = "Virus";
            records.add(r);
        }
        List<ReportBatch> batches = InfectionReportRequestGenerator.buildReports(context, records);
        // 40 records in batches of 16 give 16, 16 and 8, so three batches.
        assertEquals(3, batches.size());
        assertEquals(16, batches.get(1).items.size());
        assertEquals(8, batches.get(2).items.size());
        // Each batch carries its HttpPost in details, addressed to the configured URL.
        HttpPost request = (HttpPost) batches.get(0).details;
        assertEquals("http://127.0.0.1:1/r", request.getURI().toString());
        assertEquals("text/xml", request.getEntity().getContentType().getValue());
        // buildReports drains the list it is given.
        assertTrue(records.isEmpty());
    }
}
