/*
 * Sends pending infection reports on a background worker thread that drains a queue of Runnables
 * held by the single, lazily created InfectionReporter. scheduleReport adds a send to the queue,
 * starts a worker when none is running or the last one has finished, and sets the worker's request
 * flag under its monitor. The worker waits up to two minutes for a request and runs everything
 * queued. It exits when a wait passes without a new request or when an exit is requested, first
 * running any runnables left in the queue.
 */
package com.zenrivio;

import android.content.Context;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InfectionReporter extends CloudReportManager {
    private static final String TAG = InfectionReporter.class.getSimpleName();
    private static InfectionReporter instance = null;
    private ReportThread thread = null;
    /**
     * Outlives each worker, so runnables added while no worker runs wait for the next one.
     */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();

    class ReportThread extends Thread {
        private Queue<Runnable> queue;
        private boolean reportRequested;
        private boolean exitRequested;
        private boolean exited;
        private String tag;

        @Override
        public void run() {
            try {
                LogHub.verbose(this.tag, "start !");
                this.exited = false;
                while (true) {
                    synchronized (this) {
                        // Exit is checked before report, and the report flag is cleared before
                        // draining, so a request that arrives during the drain sets it again and
                        // causes another pass.
                        while (true) {
                            if (this.exitRequested) {
                                LogHub.verbose(this.tag, "exit requested !");
                                this.exitRequested = false;
                                return;
                            }
                            if (this.reportRequested) {
                                LogHub.verbose(this.tag, "requested !");
                                this.reportRequested = false;
                                break;
                            }
                            LogHub.verbose(this.tag, "wait !");
                            // Waking without either flag set, whether after the 120000 ms timeout
                            // or not, ends the thread.
                            wait(120000);
                            if (this.exitRequested || this.reportRequested) {
                                continue;
                            } else {
                                LogHub.verbose(this.tag, "WAIT_DURATION without infection report, exit now");
                                return;
                            }
                        }
                    }
                    // The queue is drained outside the monitor, so scheduleReport can set flags
                    // without waiting for the sends to finish.
                    Runnable r = this.queue.poll();
                    while (r != null) {
                        LogHub.verbose(this.tag, "execute runnable");
                        r.run();
                        r = this.queue.poll();
                    }
                }
            } catch (Exception e) {
                LogHub.error(this.tag, "exception: " + e);
            } finally {
                try {
                    Runnable r = this.queue.poll();
                    while (r != null) {
                        LogHub.verbose(this.tag, "execute the last runnables before exit");
                        r.run();
                        r = this.queue.poll();
                    }
                } catch (Exception e) {
                    LogHub.verbose(this.tag, "clear queue exception: ", e);
                }
                // exited is set under the monitor with notifyAll; the next scheduleReport that
                // sees it true starts a fresh worker on the same queue.
                synchronized (this) {
                    this.exited = true;
                    notifyAll();
                }
                LogHub.verbose(this.tag, "exited !");
            }
        }
    }

    /**
     * A null context throws IllegalArgumentException; after the first call the context is ignored
     * and the first instance is returned.
     */
    public static InfectionReporter getInstance(Context context) {
        if (null == context) {
            throw new IllegalArgumentException();
        }
        if (null == instance) {
            instance = new InfectionReporter(context);
        }
        return instance;
    }

    private InfectionReporter(Context context) {
        super(context);
        // A report is queued at construction only when createTrigger returns true.
        if (createTrigger()) {
            scheduleReport();
        }
    }

    /**
     * Queues a send of the pending infection reports on the report thread, starting a new thread
     * when none is running.
     */
    public synchronized void scheduleReport() {
        queue.add(new Runnable() {
            @Override
            public void run() {
                InfectionReportSender.send(context);
            }
        });
        if (null == thread || thread.exited) {
            thread = new ReportThread();
            thread.queue = queue;
            thread.tag = TAG;
            thread.start();
        }
        // run checks the flags before its first wait, so the request set here is not lost even
        // when the new thread starts running later.
        synchronized (thread) {
            thread.reportRequested = true;
            thread.notifyAll();
        }
    }

    public boolean createTrigger() {
        // Passes true as the default to settings.allowAuto.
        return this.settings.allowAuto(true);
    }
}
