/*
 * Checks UrlEngine against a local StandInServer fed a one-line URL list. The mfe.url.service
 * property, the one UrlReputationService reads, is pointed at that server. Each check waits for
 * idle, passes a Recorder and compares the events collected: one per URL, then completed.
 */
package com.samsung.android.lib.seatbelt.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenrivio.TestSupport;
import com.zenrivio.server.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** URL checks through the URL reputation service stand-in and ContentCache. */
@RunWith(RobolectricTestRunner.class)
public class UrlEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final UrlEngine engine = new UrlEngine();
    private StandInServer server;

    static class Recorder extends TestSupport.Events implements UrlCheckCallback {
        @Override
        public void onDetected(UrlCheckResult result) {
            // Records every URL, rated or not, as url, risk and the categories array.
            events.add(result.getUrl() + " " + result.getRisk() + " "
                    + Arrays.toString(result.getCategories()));
        }

        @Override
        public void onCompleted() {
            complete("completed");
        }
    }

    @Before
    public void start() throws Exception {
        File list = folder.newFile("urls.txt");
        // The listed URL gets risk 3 and categories 12 and 40; unlisted URLs come back with risk 0
        // and no categories.
        Files.write(list.toPath(), Arrays.asList("http://bad.example/login 3 12,40"),
                StandardCharsets.UTF_8);
        server = new StandInServer(0, null, list, null);
        System.setProperty("mfe.url.service", "http://127.0.0.1:" + server.getPort() + "/url");
        engine.open(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // Only the server is stopped; the engine is left open.
        server.stop();
    }

    private List<String> check(String... urls) throws Exception {
        awaitIdle();
        Recorder rec = new Recorder();
        engine.check(urls, rec);
        return rec.await();
    }

    private void awaitIdle() throws InterruptedException {
        // Polls up to 200 times 20 ms, about four seconds, then fails if the engine is still busy.
        for (int i = 0; i < 200 && engine.getStatus() != UrlEngine.STATUS_IDLE; i++) {
            Thread.sleep(20);
        }
        assertEquals(UrlEngine.STATUS_IDLE, engine.getStatus());
    }

    @Test
    public void checkAnswersInOrderThenFromTheCache() throws Exception {
        List<String> expected = Arrays.asList("http://bad.example/login 3 [12, 40]",
                "http://good.example/ 0 []", "completed");
        // Answers keep the order in which the URLs were given.
        assertEquals(expected, check("http://bad.example/login", "http://good.example/"));
        server.stop();
        // With the server down the same check still succeeds, so both answers came from
        // ContentCache.
        assertEquals(expected, check("http://bad.example/login", "http://good.example/"));
        // One uncached URL makes the whole check fail, even though the other URL is cached.
        assertEquals(Arrays.asList("error " + UrlErrorCode.ERROR_UNKNOWN, "completed"),
                check("http://bad.example/login", "http://new.example/"));
    }

    @Test
    public void busyEngineRefusesChecksAndCancelEndsTheCheck() throws Exception {
        // A 1500 ms delay keeps the first check running for the refused second check and the
        // cancel.
        server.setDelayMillis(1500);
        Recorder rec = new Recorder();
        engine.check(new String[] { "http://slow.example/" }, rec);
        try {
            engine.check("http://other.example/", new Recorder());
            fail("a second check started");
        } catch (UrlCheckException expected) {
        }
        engine.cancelCheck();
        assertEquals(Arrays.asList("canceled", "completed"), rec.await());
        awaitIdle();
        try {
            engine.cancelCheck();
            fail("cancel while idle");
        } catch (UrlCheckException expected) {
        }
        try {
            engine.update(null);
            fail("update is not supported");
        } catch (UrlEngineUpdateException expected) {
        }
    }
}
