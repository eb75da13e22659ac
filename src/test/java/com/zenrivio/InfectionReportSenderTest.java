/*
 * Checks that pending infection rows, written straight into the reputation database, reach a local
 * StandInServer and leave the table only after a successful answer. One server serves every test,
 * so configure records how many reports it already holds, and the await helpers count only reports
 * added since then. The tests run in name order, which puts the one that switches the report path
 * to status 500 last. Rows are inserted through the database's own Context, and both await helpers
 * poll for about five seconds before they assert.
 */
package com.zenrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.lib.seatbelt.am.AmEngine;
import com.zenrivio.server.StandInServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pending infection reports go to the report server stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfectionReportSenderTest {

    /** One server for the class: the settings cache keeps the address it first read. */
    private static StandInServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    private CloudReputationDb db;
    /**
     * Number of reports the shared server held before this test; awaitReports measures against it.
     */
    private int before;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0, null, null, null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void configure() {
        db = CloudReputationDb.getInstance(context);
        // The URL and key are written before every test, so each send finds them in config.
        db.setConfig("s_infection_server_url", "http://127.0.0.1:" + server.getPort() + "/report");
        db.setConfig("s_infection_server_key", "test-key");
        before = server.getReports().size();
    }

    /** Writes to the database file of the process-wide CloudReputationDb. */
    private void insertRow(String hash, String name, String recordIds) throws Exception {
        // Reflection reads the db's private context, so the rows land in the same database file
        // the sender reads.
        Field dbContext = CloudReputationDb.class.getDeclaredField("context");
        dbContext.setAccessible(true);
        SQLiteDatabase sql = ((Context) dbContext.get(db))
                .openOrCreateDatabase("CLOUDREPUTATIONDB", 0, null);
        ContentValues row = new ContentValues();
        row.put("hash", hash);
        row.put("name", name);
        row.put("type", 1);
        row.put("size", 1234);
        row.put("ver_code", "7");
        row.put("src", 1);
        row.put("scan_type", 1);
        row.put("mal_type", "Trojan");
        // recordIds is a pipe-separated list; "12|34" yields two datId attributes, and null leaves
        // the column empty.
        row.put("dat_recordids", recordIds);
        row.put("dat_ver", "1.100");
        row.put("mal_name", "Android.Test.A");
        sql.insert("infect_rep", null, row);
        sql.close();
    }

    private void awaitRows(int count) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, then asserts, so a failure shows the
        // actual count.
        for (int i = 0; i < 200 && db.getInfectionReports().size() != count; i++) {
            Thread.sleep(25);
        }
        assertEquals(count, db.getInfectionReports().size());
    }

    /** Waits for count new reports and returns the last one. */
    private String awaitReports(int count) throws InterruptedException {
        // Waits for before + count rather than count, because reports from earlier tests stay on
        // the shared server.
        for (int i = 0; i < 200 && server.getReports().size() < before + count; i++) {
            Thread.sleep(25);
        }
        List<String> reports = server.getReports();
        assertEquals(before + count, reports.size());
        return reports.get(reports.size() - 1);
    }

    @Test
    public void reportsAreSentInOnePostAndRemovedOn200() throws Exception {
        insertRow("aaaa", "com.example.one", "12|34");
        insertRow("bbbb", "com.example.two", null);
        InfectionReportSender.send(context);
        String xml = awaitReports(1);
        // Each client property must appear as a prop element in the posted XML.
        for (String prop : new String[] { "uuid", "client_name", "client_ver", "c_code", "aff_id" }) {
            assertTrue(prop + " in " + xml, xml.contains("<prop name=\"" + prop + "\">"));
        }
        // Counts occurrences: with limit -1, split keeps trailing empty pieces, so n tags always
        // give n + 1 pieces.
        assertEquals(3, xml.split("<app>", -1).length - 1);
        assertTrue(xml, xml.contains("datId=\"12\"") && xml.contains("datId=\"34\""));
        assertTrue(xml, xml.contains("malwareType=\"Trojan\""));
        // A 200 answer empties the table.
        awaitRows(0);
    }

    @Test
    public void scanWithAThreatSendsThePendingRow() throws Exception {
        insertRow("cccc", "com.example.three", "5");
        AmEngine engine = new AmEngine();
        engine.open(context);
        TestSupport.Recorder rec = new TestSupport.Recorder();
        // Scanning the EICAR test string is expected to find a threat, and the scan must then also
        // send the row that was already pending.
        engine.scanLocal("EICAR-STANDARD-ANTIVIRUS-TEST-FILE".getBytes(StandardCharsets.US_ASCII), rec);
        // Returns once onCompleted has been recorded.
        rec.await();
        assertTrue(awaitReports(1).contains("<hash>cccc</hash>"));
        awaitRows(0);
        // The engine goes idle shortly after onCompleted; closing it earlier would interrupt it.
        TestSupport.awaitIdle(engine);
        engine.close();
    }

    @Test
    public void serverErrorKeepsRowsAndWifiOnlyWaitsForWifi() throws Exception {
        // The 500 status stays on the shared server, which is why this test comes last by name.
        server.setStatus("/report", 500);
        insertRow("dddd", "com.example.four", null);
        InfectionReportSender.send(context);
        awaitReports(1);
        // Gives the sender time to act on the 500 before the test checks that the row was kept.
        Thread.sleep(500);
        List<InfectionRecord> left = db.getInfectionReports();
        assertEquals(1, left.size());

        // With wifi-only on, the loop keeps calling send until it records a missed send in config.
        // The server count staying at before + 1 shows that nothing more was posted.
        db.setConfig("report_wifionly_enabled", "true");
        for (int i = 0; i < 200 && !"true".equals(db.getConfig("sending_infect_report_missed")); i++) {
            InfectionReportSender.send(context);
            Thread.sleep(25);
        }
        assertEquals("true", db.getConfig("sending_infect_report_missed"));
        assertEquals(before + 1, server.getReports().size());
    }
}
