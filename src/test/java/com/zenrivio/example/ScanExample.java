/*
 * Runs as a JUnit test so that Robolectric supplies the Android context, then drives the public
 * engines end to end on whatever the system properties name. It points the mfe cloud, URL and
 * update properties at one server address and installs each APK under its file name. One AmEngine
 * then runs a local and a cloud scan of those packages and an optional byte scan, one after
 * another, and a UrlEngine finally checks the URLs. Each scan gets a Printer whose start()
 * replaces a shared static latch. await waits on that latch, then for the engine to go idle,
 * before the next scan begins.
 */
package com.zenrivio.example;

import android.content.Context;

import com.samsung.android.lib.seatbelt.am.AmEngine;
import com.samsung.android.lib.seatbelt.am.AmScanCallback;
import com.samsung.android.lib.seatbelt.am.AmScanResult;
import com.samsung.android.lib.seatbelt.url.UrlCheckCallback;
import com.samsung.android.lib.seatbelt.url.UrlCheckResult;
import com.samsung.android.lib.seatbelt.url.UrlEngine;
import com.zenrivio.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, with Robolectric as its Android host. It installs the APKs it is given
 * (package name: the file name without ".apk"), scans them locally and in the cloud, scans one
 * file's bytes and checks URLs, printing every callback. Inputs, as system properties:
 * example.apks, example.file, example.urls (comma-separated) and example.server, the stand-in
 * server's address. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void run() throws Exception {
        // Without example.server the default local address is used, and the three service URLs
        // hang off it by path.
        String server = System.getProperty("example.server", "http://127.0.0.1:8089");
        // These properties are set before any engine is created.
        System.setProperty("mfe.cloud.url", server + "/cloud");
        System.setProperty("mfe.url.service", server + "/url");
        System.setProperty("mfe.update.url", server + "/update");
        Context context = RuntimeEnvironment.getApplication();

        List<String> packages = new ArrayList<String>();
        for (String apk : list("example.apks")) {
            // Strips only a final ".apk"; the rest of the file name becomes the package name.
            String name = new File(apk).getName().replaceAll("\\.apk$", "");
            TestSupport.install(context, name, new File(apk));
            packages.add(name);
        }
        AmEngine engine = new AmEngine();
        engine.open(context);
        System.out.println("engine " + engine.getInfo().getEngineVersion() + ", signature data "
                + engine.getInfo().getDatabaseVersion());
        String[] names = packages.toArray(new String[0]);
        // With no APKs given, both package scans are skipped.
        if (names.length > 0) {
            // start() must run before the scan call, so that the latch await reads belongs to this
            // scan.
            engine.scanLocal(names, new Printer("scanLocal").start());
            await(engine);
            engine.scanCloud(names, new Printer("scanCloud").start());
            await(engine);
        }
        String file = System.getProperty("example.file", "");
        if (!file.isEmpty()) {
            // Reads the whole file into memory and scans its bytes.
            engine.scanLocal(Files.readAllBytes(new File(file).toPath()), new Printer("scanLocal(bytes)").start());
            await(engine);
        }
        engine.close();

        String[] urls = list("example.urls").toArray(new String[0]);
        if (urls.length > 0) {
            UrlEngine urlEngine = new UrlEngine();
            urlEngine.open(context);
            // The URL check has its own latch, released only by onCompleted.
            final CountDownLatch done = new CountDownLatch(1);
            urlEngine.check(urls, new UrlCheckCallback() {
                @Override
                public void onDetected(UrlCheckResult result) {
                    System.out.println("[check] onDetected UrlCheckResult url=" + result.getUrl()
                            + " risk=" + result.getRisk() + " categories="
                            + Arrays.toString(result.getCategories()));
                }

                @Override
                public void onCompleted() {
                    System.out.println("[check] onCompleted");
                    done.countDown();
                }

                @Override
                public void onError(int errorCode) {
                    System.out.println("[check] onError " + errorCode);
                }

                @Override
                public void onCanceled() {
                    System.out.println("[check] onCanceled");
                }
            });
            // Waits at most 60 seconds; an error or a cancellation alone does not release the
            // latch.
            done.await(60, TimeUnit.SECONDS);
            urlEngine.close();
        }
    }

    private static List<String> list(String property) {
        String value = System.getProperty(property, "");
        // An empty or absent property gives an empty list; otherwise the comma-separated pieces,
        // untrimmed.
        return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(","));
    }

    private static void await(AmEngine engine) throws InterruptedException {
        // Waits up to 120 seconds for the current Printer's onCompleted, then about four more for
        // the engine to go idle.
        Printer.current.await(120, TimeUnit.SECONDS);
        TestSupport.awaitIdle(engine);
    }

    /** Prints every scan callback with its arguments. */
    static class Printer implements AmScanCallback {
        /**
         * One latch for the scan in progress; start replaces it, so only one scan at a time can be
         * awaited.
         */
        static CountDownLatch current;
        private final String scan;

        Printer(String scan) {
            this.scan = scan;
        }

        Printer start() {
            current = new CountDownLatch(1);
            return this;
        }

        private void print(String text) {
            // Prefixes each line with the scan's label, for example [scanCloud].
            System.out.println("[" + scan + "] " + text);
        }

        @Override
        public void onDetected(AmScanResult result) {
            print("onDetected path=" + result.getPath() + " name=" + result.getDetectedName()
                    + " category=" + result.getCategory() + " risk=" + result.getRisk());
        }

        @Override
        public void onClean(String contentPath) {
            print("onClean " + contentPath);
        }

        @Override
        public void onError(int error) {
            print("onError " + error);
        }

        @Override
        public void onCanceled() {
            print("onCanceled");
        }

        @Override
        public void onCompleted() {
            print("onCompleted");
            // Only onCompleted releases the latch.
            current.countDown();
        }

        @Override
        public void onFileScanned(String contentPath) {
            print("onFileScanned " + contentPath);
        }
    }
}
