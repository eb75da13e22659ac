/*
 * Helpers shared by the tests and the example. makeApk writes a small APK-shaped zip, and install
 * registers such a file as an installed package in Robolectric's package manager. awaitIdle polls
 * an AmEngine until it reports idle. Events and its Recorder subclass turn asynchronous callbacks
 * into a list of strings, plus a latch that onCompleted releases. A scan test passes a Recorder to
 * the engine, calls await for the events, then calls awaitIdle before closing the engine.
 */
package com.zenrivio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.samsung.android.lib.seatbelt.am.AmEngine;
import com.samsung.android.lib.seatbelt.am.AmScanCallback;
import com.samsung.android.lib.seatbelt.am.AmScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Shadows;

/** Test helpers: APKs made on the fly, installed packages and a recording scan callback. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * An APK with a classes.dex holding the given text, and a manifest that, as a signed one does,
     * changes with it.
     */
    public static File makeApk(File dir, String name, String dexText) throws IOException {
        File apk = new File(dir, name + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(entry("META-INF/MANIFEST.MF"));
            // The digest line is dexText's hash code as eight hex digits, so different texts give
            // different manifests unless their hash codes collide.
            zip.write(("Manifest-Version: 1.0\nName: " + name + "\nDigest: " + String.format("%08x", dexText.hashCode())
                    + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(entry("classes.dex"));
            // The entry begins with the dex file magic, "dex", newline, "035", NUL, followed by
            // the text.
            zip.write(("dex\n035\0" + dexText).getBytes(StandardCharsets.UTF_8));
        }
        return apk;
    }

    /** Entries with a fixed time, so that the same content makes the same APK. */
    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        // Zip entries store a modification time; fixing it keeps two APKs with equal content byte
        // for byte equal.
        entry.setTime(1000000000000L);
        return entry;
    }

    /** Installs a package whose APK is the given file. */
    public static void install(Context context, String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Both source paths point at the file, so a reader using either one finds the APK.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Waits until the engine is idle again, as it is shortly after onCompleted. */
    public static void awaitIdle(AmEngine engine) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about four seconds, then throws if the engine is still
        // busy.
        for (int i = 0; i < 200 && engine.getStatus() != AmEngine.STATUS_IDLE; i++) {
            Thread.sleep(20);
        }
        if (engine.getStatus() != AmEngine.STATUS_IDLE) {
            throw new AssertionError("engine still busy");
        }
    }

    /**
     * Callbacks recorded as text; await() waits for the one that completes. Errors and
     * cancellations are recorded alike for scans, updates and URL checks.
     */
    public static class Events {
        public final List<String> events = new CopyOnWriteArrayList<String>();
        /**
         * Counted down only by complete.
         */
        private final CountDownLatch completed = new CountDownLatch(1);

        /**
         * Records the event before counting down, so await returns a list that already holds the
         * completing event.
         */
        protected void complete(String event) {
            events.add(event);
            completed.countDown();
        }

        /**
         * Errors and cancellations only record. After 30 seconds without complete, await throws
         * with the events so far.
         */
        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }

        public void onCanceled() {
            events.add("canceled");
        }

        public List<String> await() throws InterruptedException {
            if (!completed.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError("not completed: " + events);
            }
            // Returns the live list, which later callbacks can still extend.
            return events;
        }
    }

    /** Records every scan callback. */
    public static class Recorder extends Events implements AmScanCallback {
        /**
         * Line format: "detected", then path, name, category and risk, separated by spaces;
         * onError and onCanceled come from Events.
         */
        @Override
        public void onDetected(AmScanResult result) {
            events.add("detected " + result.getPath() + " " + result.getDetectedName() + " "
                    + result.getCategory() + " " + result.getRisk());
        }

        @Override
        public void onClean(String contentPath) {
            events.add("clean " + contentPath);
        }

        @Override
        public void onCompleted() {
            complete("completed");
        }

        @Override
        public void onFileScanned(String contentPath) {
            events.add("scanned " + contentPath);
        }
    }
}
