/*
 * Runs one device scan at a time. startScan builds a ScanThread that picks the enumerators for the
 * requested types, walks their items and passes each item to the matching scanners through the
 * ScanPolicy for its type. Scanners answer on their own threads through ScanCallbackImpl, which
 * drops items whose sequence attribute differs from scanId, updates the shared counters and
 * Statistics, keeps one chosen report per item in detections and notifies listeners. The scan
 * thread throttles on pendingScans, then waits in PARKING for outstanding scans and reference
 * scans, sets STOPPED and delivers onScanFinished. The state, result, counters and detections are
 * shared between the scan thread, abortScan callers and scanner callback threads.
 */
package com.zenrivio;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceScanner {

    /**
     * Callbacks run on the thread that triggers them: onScanStarting and onScanFinished on the
     * scan thread, the others on whatever thread a scanner uses to call ScanCallbackImpl.
     */
    public interface ScanListener {
        void onScanStarting();
        void onThreatFound(ScanReport report);
        void onScanned(Scanner scanner, ScanItem item);
        void onItemClean(ScanItem item, int scannerCount);
        void onScanFinished(ScanResult result, List<ScanReport> reports);
    }
    
    /**
     * startScan resets the result to UNDONE; waitForParking sets ABORTED and turns it into
     * FINISHED once both scan counters drain; waitForReferences can set ABORTED again.
     */
    public enum ScanResult {
        UNDONE,
        FINISHED,
        TIMEDOUT,
        ABORTED
    }
    
    /**
     * Static, so it is shared by every DeviceScanner instance and each startScan gets a new
     * scanId; callbacks for items stamped by an earlier scan no longer match and are ignored.
     */
    private final static AtomicInteger sequenceCounter = new AtomicInteger(0);

    private final List<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();
    private final List<Scanner> scanners = new LinkedList<Scanner>();
    
    private final Map<String, ScanPolicy> policies = new HashMap<String, ScanPolicy>();
    /**
     * policyFor falls back to this policy when the policies map has no entry for an item type.
     */
    private ScanPolicy defaultPolicy = new DefaultScanPolicy();

    /**
     * The notify methods iterate listeners.snapshot() rather than the collection itself.
     */
    @SuppressWarnings("unchecked")
    private final ItemCollection<ScanListener> listeners = new SortedUniqueList<ScanListener>();

    /**
     * Written by startScan and abortScan under lock and by the scan thread, and read without a
     * lock by the callbacks and wait loops.
     */
    private ScanState state = ScanState.STOPPED;

    private ScanResult result = ScanResult.UNDONE;
    
    private final Context context;
    
    final private Scanner.ScanCallback scanCallback = new ScanCallbackImpl();
    
    /**
     * Raised by count.scans during the reference pass and lowered in onComplete by async reference
     * scanners; waitForParking needs it at zero.
     */
    final private AtomicInteger activeScans = new AtomicInteger(0);  // Scans of reference scanners
    /**
     * Raised by count.scans in the main pass and lowered by async non-reference completions; it
     * drives the throttle in awaitCapacity.
     */
    final private AtomicInteger pendingScans = new AtomicInteger(0); // Scans that are pending
    /**
     * Raised by count.references in both passes and lowered by every non-async completion;
     * waitForReferences polls it.
     */
    final private AtomicInteger referenceScans = new AtomicInteger(0); // Scans of non-async scanners
    /**
     * With pendingLimit at 64, the scan thread blocks once pendingScans exceeds 64, and a
     * completion that leaves it at 19 or below wakes it.
     */
    private int resumeThreshold = 20;
    private int pendingLimit = 64;
    /**
     * Largest getLimit among the non-async scanners of the enumerators scanned so far;
     * waitForReferences allows that many seconds, so a limit of 5 gives 5000 ms.
     */
    private int maxReferenceRank = 0;

    /**
     * Holds at most one report per item, the one the policy chose; changed and copied only inside
     * synchronized (detections).
     */
    final private Map<ScanItem, ScanReport> detections = new HashMap<ScanItem, ScanReport>();
    /**
     * Stamped on each item as the "DeviceScan.SeqNum" attribute and compared by intValue in every
     * callback.
     */
    private Integer scanId = 0;

    /**
     * Created by the ScanThread constructor; it stays null until the first startScan, so
     * getStatistics returns null before then.
     */
    private Statistics statistics = null;

    private final Object lock = new Object();

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Wall-clock milliseconds spent inside listener calls, reset by startScan and logged when the
     * scan thread ends.
     */
    private long cleanNotifyTime = 0;
    private long threatNotifyTime = 0;

    /**
     * A single instance is installed on every scanner by addScanner, so all completions of one
     * scan go through it.
     */
    class ScanCallbackImpl implements Scanner.ScanCallback {

        private ScanCallbackImpl() {}

        @Override
        public void onStarted(Scanner scanner, ScanItem item) {
            // No ownership or state check here; every start is passed straight to the listeners.
            notifyScanned(scanner, item);
        }


        @Override
        public void onError(Scanner scanner, ScanItem item, String reason) {
            final String TAG = "DeviceScan:ScanCB";
            
            if (LogHub.isLoggable(TAG, Log.ERROR))
                LogHub.error(TAG, "[" + scanner.getName() + "] " + (null != item ? item.getName() : "Unknown Object") + " : error " + reason);
            
            if (state == ScanState.STOPPED) { // Scanning has been terminated
                return;
            }
            
            // A null item cannot be checked for ownership, so its error is always counted.
            if (null != item) {
                final Integer id = (Integer) item.getAttribute("DeviceScan.SeqNum");
                // Missing or different sequence number means the item belongs to an earlier scan
                // or was never stamped by this one, so its result must not touch the current
                // counters.
                if (null == id || id.intValue() != scanId.intValue()) {
                    if (LogHub.isLoggable(TAG, Log.INFO)) 
                        LogHub.debug(TAG, "Scanner (" + scanner.getName() + ") finished for object (" + item.getName() + ") that I do not own.");
                    return;
                }
            }
            statistics.onItemError(item, reason);
        }

        
        @Override
        public void onResult(Scanner scanner, ScanItem item, String source, long size) {
            final String TAG = "DeviceScan:ScanCB";
            
            if (state == ScanState.STOPPED) { // Scanning has been terminated
                return;
            }

            final Integer id = (Integer) item.getAttribute("DeviceScan.SeqNum");
            if (null == id || id.intValue() != scanId.intValue()) {
                if (LogHub.isLoggable(TAG, Log.INFO)) 
                    LogHub.debug(TAG, "Scanner (" + scanner.getName() + ") finished for object (" + item.getName() + ") that I do not own.");
                return;
            }
            
            // The scanner's source string becomes the status text, and size is added to
            // bytesScanned and to the total for the item's type.
            statistics.onItemScanned(item, source, size);
        }


        /**
         * Synchronized on the callback object, so completions from all scanners are handled one at
         * a time. The steps run in order: wake a parked scan thread, adjust the global counters,
         * adjust the item's own counter, record a finished item, and only on the last completion
         * decide clean or threat.
         */
        synchronized public void onComplete(Scanner scanner, ScanItem item, ScanReport report, boolean last) {
            final String TAG = "DeviceScan:ScanCB";
            
            // The item is needed for its attributes and as the detections key.
            if (null == item)
                throw new IllegalArgumentException();
            
            if (state == ScanState.STOPPED) { // Scanning has been terminated
                return;
            }

            final Integer id = (Integer) item.getAttribute("DeviceScan.SeqNum");
            if (null == id || id.intValue() != scanId.intValue()) {
                if (LogHub.isLoggable(TAG, Log.INFO)) 
                    LogHub.debug(TAG, "Scanner (" + scanner.getName() + ") finished for object (" + item.getName() + ") that I do not own.");
                return;
            }

            synchronized (detections) {

                synchronized (lock) {
                    // Lets waitForParking recheck the counters without waiting out its one-second
                    // timeout.
                    if (state == ScanState.PARKING) { // Wake the scan thread waiting in waitForParking
                        lock.notifyAll();
                    }
                }

                int count = 0;
                
                // Counted for each owned completion, whatever the report holds.
                statistics.onThreat(report);
                // Async reference completions lower activeScans, other async completions lower
                // pendingScans and can wake the throttled scan thread, and non-async completions
                // lower referenceScans. For example, pendingScans going from 20 to 19 is below
                // resumeThreshold and calls signalCapacity.
                if (scanner.isAsync()) {                    
                    if (scanner.isReference()) {
                        activeScans.decrementAndGet();
                    }
                    else {
                        count = pendingScans.decrementAndGet();
                        if (count < resumeThreshold) {
                            signalCapacity();
                        }
                    }
                }
                else {
                    referenceScans.decrementAndGet();
                }

                boolean allDone = true;
                
                // Locked on the item because the scan thread sets these attributes under the same
                // monitor.
                synchronized (item) {
                    final AtomicInteger ai = (AtomicInteger) item.getAttribute("DeviceScan.PendingScans");
    
                    if (null != ai) {
                        if (scanner.isAsync()) {
                            // Only async completions lower the item's counter, because only
                            // count.scans was added to it; an item given two async scans reaches
                            // zero on the second, 2 to 1 to 0.
                            ai.decrementAndGet();
                        }
                        allDone = 0 == ai.get();
                    }
                }
                
                if (allDone && scanner.isAsync() && !scanner.isReference()) {
                    statistics.onItemFinished(item);
                }
                
                // A scanner may complete an item several times; only the call with last set goes
                // on to the verdict.
                if (!last) {
                    return;
                }

                // A missing report or a report without a threat array marks the item clean for
                // this scanner's id.
                if (null == report || null == report.getThreats()) {
                    item.markClean(scanner.getId());
                }

                final ScanPolicy policy = policyFor(item.getType());
                // The previous report is taken out and the policy picks between it and the new
                // one; a non-null choice is stored back, while null leaves the item with no entry
                // and reports it clean.
                final ScanReport chosen = policy.choose(detections.remove(item), report);
                
                if (null != chosen) {
                    detections.put(item, chosen);
                    if (LogHub.isLoggable(TAG, Log.WARN))
                        LogHub.info(TAG, "[" + scanner.getName() + "] " + item.getName() + " : threat detected");
                    notifyThreatFound(chosen);
                }
                else {
                    if (null != report)
                        if (LogHub.isLoggable(TAG, Log.WARN))
                            LogHub.info(TAG, "[" + scanner.getName() + "] " + item.getName() + " : threat detected, but ignored by scan policy");
                    // The scanner's id is passed as the scannerCount argument.
                    notifyCleanItem(item, scanner.getId());
                }
            }
        }
    }

    /**
     * Returns null before the first scan and also when snapshot throws.
     */
    public ScanStatistics getStatistics() {
        if (null == statistics) {
            return null;
        }
        return statistics.snapshot();
    }

    /**
     * Counters for one scan, written from the scan thread through onItemProgress and from callback
     * threads; each ScanThread constructor builds a fresh one.
     */
    class Statistics {

        /**
         * Progress per enumerator in the range 0 to 1, filled with 0 at construction.
         */
        private final Map<ContentEnumerator,Float> enumeratorProgress;
        private final long startTime;
        private long endTime = 0;
        
        private final AtomicLong cleanCount = new AtomicLong(0);
        private final AtomicLong threatCount = new AtomicLong(0);
        private final AtomicLong errorCount = new AtomicLong(0);
        private final AtomicLong finishedCount = new AtomicLong(0);
        private final AtomicLong bytesScanned = new AtomicLong(0);
        private final AtomicLong itemCount = new AtomicLong(0);
        private final AtomicLong byteCount = new AtomicLong(0);

        /**
         * Pre-filled with the types of the chosen enumerators and never resized, so updates for
         * any other type are skipped by the null checks.
         */
        private final Map<String, AtomicLong> finishedByType = new HashMap<String, AtomicLong>();
        private final Map<String, AtomicLong> bytesByType = new HashMap<String, AtomicLong>();
        private final Map<String, AtomicLong> itemCountByType = new HashMap<String, AtomicLong>();
        private final Map<String, AtomicLong> bytesCountByType = new HashMap<String, AtomicLong>();

        
        private String currentType = "";
        private String currentName = "";
        private String statusText = "";
        private String appName = "";
        
        
        /**
         * Enumerators sharing a type share one entry in each per-type map, since later puts
         * replace earlier ones.
         */
        public Statistics(List<ContentEnumerator> enumerators) {
            enumeratorProgress = new HashMap<ContentEnumerator, Float>(enumerators.size());
            
            for (ContentEnumerator ce : enumerators) {
                enumeratorProgress.put(ce, 0F);
                finishedByType.put(ce.getType(), new AtomicLong(0));
                bytesByType.put(ce.getType(), new AtomicLong(0));
                itemCountByType.put(ce.getType(), new AtomicLong(0));
                bytesCountByType.put(ce.getType(), new AtomicLong(0));
            }
            
            // elapsedRealtime keeps counting through deep sleep, so the duration covers time the
            // device was asleep.
            startTime = SystemClock.elapsedRealtime();
        }
        
        public void markFinished() {
            endTime = SystemClock.elapsedRealtime();
        }
        
        public long elapsedMillis() {
            // An endTime of 0 means the scan is still running, so the current time is used.
            long endtime = 0 == endTime ? SystemClock.elapsedRealtime() : endTime;
            return endtime >= startTime ? endtime - startTime : Long.MAX_VALUE - startTime + endtime; 
        }
        
        public void setStatus(String item, String text) {
            currentName = item;
            statusText = text;
        }
        
        public void onItemProgress(ScanItem item, int scans) {
            currentType = item.getType();
            currentName = item.getName();
            statusText =  null;
            recordAppName(item);
            // Adds the number of scans and references dispatched for the item; an item given 2
            // scans and 1 reference adds 3.
            cleanCount.addAndGet(scans);
        }
        
        
        public void onItemScanned(ScanItem item, String scanner, long size) {
            currentType = item.getType();
            currentName = item.getName();
            statusText = scanner;
            recordAppName(item);
            bytesScanned.addAndGet(size);
            AtomicLong l = bytesByType.get(item.getType());
            if (null != l)
                l.addAndGet(size);
        }
        
        private void recordAppName(ScanItem item) {
            // Only app items set appName, taken from the item's label.
            if (DataSourceType.APP.getValue().equals(item.getType()))
                appName = item.getLabel();
        }

        public void onItemError(ScanItem item, String reason) {
            errorCount.incrementAndGet();
        }
        
        public void onThreat(ScanReport report) {
            threatCount.incrementAndGet();
        }
        
        public void onItemFinished(ScanItem item) {
            finishedCount.incrementAndGet();
            AtomicLong l = finishedByType.get(item.getType());
            if (l != null)
                l.incrementAndGet();
            else { // It was not even counted!
                final String TAG = "DeviceScan.Statistics"; 
                LogHub.info(TAG, "Logical error, itemFinished but was not belonged");
            }
            
            // Progress comes from an item attribute; items without it or without an enumerator
            // attribute leave progress unchanged.
            final Float progress = (Float) item.getAttribute("DeviceContentEnumerator.Progress");
            
            final ContentEnumerator ce = (ContentEnumerator) item.getAttribute("DeviceScan.ByEnumerator");
            // Removed here, so a later finish for the same item returns before touching progress.
            item.removeAttribute("DeviceScan.ByEnumerator");
            if (null == progress || null == ce)
                return;
            final Float old = enumeratorProgress.get(ce);
            // Progress only moves forward: with 0.4 stored, a late item carrying 0.3 leaves it at
            // 0.4.
            if (old != null && progress > old) 
                enumeratorProgress.put(ce, progress);
        }
        
        public void onEnumeratorDone(ContentEnumerator enumerator) {
            enumeratorProgress.put(enumerator, 1F);
        }
        
        /**
         * Weighted by each enumerator's score: scores 3 and 1 with progress 0.5 and 1 give (1.5 +
         * 1) / 4 = 0.625.
         */
        public float getProgress() {
            if (0 != endTime)
                return 1F;
            // Weighted average of the enumerators' progress
            float weightSum = 0;
            float valueSum = 0;
            for (ContentEnumerator ce : enumeratorProgress.keySet()) {
                final float score = ce.getScore();
                weightSum += score;
                valueSum += enumeratorProgress.get(ce) * score; 
            }
            return valueSum / weightSum;
        }
        
        /**
         * Detection totals are rebuilt from detections on every call. byteCount sums the lengths
         * of the threat arrays, keyed by getItemType. Any exception yields null.
         */
        public ScanStatistics snapshot() {
            try {
                // Zeroed first so repeated snapshots do not add the same detections twice.
                itemCount.set(0);
                byteCount.set(0);
                for (AtomicLong l : itemCountByType.values())
                    l.set(0);
                for (AtomicLong l : bytesCountByType.values())
                    l.set(0);
                // Copied under the detections lock, which the scanner callbacks hold while they
                // change it.
                List<ScanReport> list;
                synchronized (detections) {
                    list = new ArrayList<ScanReport>(detections.values());
                }
                for (ScanReport s : list) {
                    itemCount.incrementAndGet();
                    byteCount.addAndGet(s.getThreats().length);
                    String type = s.getItemType();
                    AtomicLong l = itemCountByType.get(type);
                    if (null != l) 
                        l.incrementAndGet();
                    l = bytesCountByType.get(type);
                    if (null != l)
                        l.addAndGet(s.getThreats().length);
                }

                // The done flag is true only while parking with both pendingScans and activeScans
                // at zero.
                return new ScanStatistics(currentType, currentName, statusText, appName,
                                          getProgress(), 
                                          elapsedMillis(), 
                                          (state == ScanState.PARKING) && (0 == pendingScans.get()) && (0 == activeScans.get()), // Most probably done
                                          cleanCount.get(), threatCount.get(), errorCount.get(), 
                                          finishedCount.get(), 
                                          bytesScanned.get(), 
                                          itemCount.get(), byteCount.get(), finishedByType, bytesByType, itemCountByType, bytesCountByType);
            }
            catch (Exception ex) {
                
            }
            return null;
        }
    }
    
    /**
     * Keeps the application context, which outlives any activity passed in, and uses it later only
     * for the wake lock.
     */
    public DeviceScanner(Context context) {
        this.context = context.getApplicationContext();
    }


    /**
     * Null is ignored, and while a scan is in progress the enumerator is only logged and dropped.
     */
    public synchronized void addEnumerator(ContentEnumerator ce) {
        if (null == ce) {
            return;
        }
        if (state != ScanState.STOPPED) {
            LogHub.info("DeviceScan", "Cannot add content enumerator while scanning");
        }
        else {
            enumerators.add(ce);
        }
    }


    /**
     * Registration only happens while STOPPED, so the scanner list never changes during a scan;
     * null is ignored.
     */
    public synchronized void addScanner(Scanner scanner) {
        if (null == scanner) {
            return;
        }
        if (state != ScanState.STOPPED) {
            LogHub.info("DeviceScan", "Cannot add scanner while scanning");
        }
        else {
            scanners.add(scanner);
            scanner.setCallback(scanCallback);
        }
    }

    
    /**
     * Not synchronized on this scanner; add and remove go straight to the listener collection.
     */
    public void addListener(ScanListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }
    
    private void notifyScanStarting() {
        for (ScanListener listener : listeners.snapshot())
            listener.onScanStarting();
    }

    private void notifyThreatFound(ScanReport report) {
        // Time spent in listeners is summed for the end-of-scan log.
        long start = System.currentTimeMillis();
        for (ScanListener listener : listeners.snapshot()) 
            listener.onThreatFound(report);
        long end = System.currentTimeMillis();
        threatNotifyTime += (end - start);
    }
    
    private void notifyScanned(Scanner scanner, ScanItem item) {
        for (ScanListener listener : listeners.snapshot())
            listener.onScanned(scanner, item);
    }

    private void notifyCleanItem(ScanItem item, int scannerCount) {
        long start = System.currentTimeMillis();
        for (ScanListener listener : listeners.snapshot())
            listener.onItemClean(item, scannerCount);
        long end = System.currentTimeMillis();
        cleanNotifyTime += (end - start);
    }
    

    private void notifyScanFinished(ScanResult result, List<ScanReport> detections) {
        for (ScanListener listener : listeners.snapshot())
            listener.onScanFinished(result, detections);
    }
    
    private ScanPolicy policyFor(String type) {
        ScanPolicy result = policies.get(type);
        if (null == result)
            result = defaultPolicy;
        return result; 
    }
    
    /**
     * Keeps registration order; scanners with null types never match.
     */
    private List<Scanner> scannersFor(String type) {
        List<Scanner> result = new LinkedList<Scanner>();
        for (Scanner scanner : scanners) {
            List<String> types = scanner.getTypes();
            if (null != types && types.contains(type))
                result.add(scanner);
        }
        return result;
    }
    

    /**
     * Blocks the scan thread while pendingScans is above pendingLimit and the state is still
     * SCANNING, so abortScan ends the wait. The count is checked again under the pendingScans
     * monitor, so a signalCapacity call between the loop test and wait cannot be missed.
     */
    private void awaitCapacity() {
        final String TAG = "DeviceScan";
        while ((pendingScans.get() > pendingLimit) && (state == ScanState.SCANNING)) {
            long waitStart = System.currentTimeMillis();
            synchronized (pendingScans) {
                try {
                    if (pendingScans.get() > pendingLimit)
                        pendingScans.wait();
                }
                catch (InterruptedException ex) {
                    // NOP
                }
            }
            long elapsed = System.currentTimeMillis() - waitStart;
            if (LogHub.isLoggable(TAG, Log.DEBUG)) {
                LogHub.verbose(TAG, "Waited " + elapsed + " ms for pending scans"); 
            }
        }
    }
    
    /**
     * Notifies under the same monitor awaitCapacity waits on.
     */
    private void signalCapacity() {
        synchronized (pendingScans) {
            pendingScans.notifyAll();
        }
    }

  
    /**
     * Synchronized on this and on lock; returns false unless STOPPED. Counters, detections and
     * timings are reset before the thread starts, and the ScanThread constructor builds statistics
     * before start is called.
     */
    synchronized public boolean startScan(List<String> types) {
        synchronized (lock) {
            if (state != ScanState.STOPPED) {
                return false;
            }
            // A new id makes callbacks still arriving for the previous scan fail the ownership
            // check.
            scanId = sequenceCounter.incrementAndGet();
            final String TAG = "DeviceScan";
            if (LogHub.isLoggable(TAG, Log.INFO)) {
                LogHub.debug(TAG, "Scanning with " + enumerators.size() + " enumerators, " + scanners.size() + " scanners, " + policies.size() + " scan policies");
            }
            detections.clear();
            pendingScans.set(0);
            activeScans.set(0);
            referenceScans.set(0);
            maxReferenceRank = 0;
            result = ScanResult.UNDONE;
            cleanNotifyTime = 0;
            threatNotifyTime = 0;
            
            ScanThread thread = new ScanThread(types);
            thread.start();
            state = ScanState.SCANNING;
            return true;
        }
    }

    /**
     * Acts only in an active state: aborts each registered scanner, sets ABORTING, then wakes
     * awaitCapacity through signalCapacity and the lock waiters. waitForReferences polls every 200
     * ms and sees the new state on its next check.
     */
    synchronized public void abortScan() {
        synchronized (lock) {
            if (state == ScanState.SCANNING || state == ScanState.PAUSED || state == ScanState.PARKING) {
                LogHub.info("DeviceScan", "abort device scan");
                for (Scanner scanner : scanners) {
                    scanner.abort();
                }
                maxReferenceRank = 0;
                state = ScanState.ABORTING;
                signalCapacity();
                lock.notifyAll();
            }
        }
    }


    /**
     * Does nothing if a wake lock is already held; any exception leaves wakeLock null. The tag
     * includes scanId.
     */
    private void acquireWakeLock() {
        try {
            if ((context != null) && (wakeLock == null)) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DeviceScan" + scanId);
                if (wakeLock != null) {
                    wakeLock.acquire();
                    LogHub.debug("DeviceScan", "wakelock acquired");
                }
            }
        }
        catch (Exception e) {
            wakeLock = null;
        }
    }

    /**
     * The reference is cleared in every case, so the next scan creates a new wake lock.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                LogHub.debug("DeviceScan", "wakelock released");
            }
            else {
                LogHub.debug("DeviceScan", "wakelock failed to release");
            }
        }
        catch (Exception e) {
        	// NOP
        }
        wakeLock = null;
    }
    
    /**
     * startScan moves STOPPED to SCANNING, waitForParking moves it to PARKING, abortScan sets
     * ABORTING, and the scan thread returns to STOPPED.
     */
    enum ScanState {
        STOPPED,
        SCANNING,
        PAUSED,
        PARKING,
        ABORTING,
    }
    
    /**
     * Runs one scan on its own thread, from picking enumerators through the final notification.
     */
    class ScanThread extends Thread {

        /**
         * The enumerators chosen for this run, separate from the registered list of the same name.
         */
        final private List<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();

        public ScanThread(List<String> types) {
            super("DeviceScan Ctrl");

            final String TAG = "DeviceScan:ScanThread";
            // Runs once per requested type, in the given order. Typed enumerators are taken when
            // their type equals it, while untyped ones are wrapped per type: types A and B with an
            // untyped enumerator E add forTypes(E, [A]) and forTypes(E, [B]).
            for (String type : types) {

                if (null == type) { // Skip invalid ones
                    continue;
                }

                for (ContentEnumerator e : DeviceScanner.this.enumerators) {
                    final String name = e.getType();
                    if (name == null) {
                        enumerators.addAll(EnumeratorHelper.forTypes(e, Collections.singletonList(type)));
                        if (LogHub.isLoggable(TAG, Log.WARN))
                            LogHub.info(TAG, "Enumerator [" + e.getLabel() + "] does not specify a type. Performance penalty applied!");
                    }
                    else {
                        if (name.equals(type)) {
                            enumerators.add(e);
                        }
                    }
                }
            }
            // Built here, on the thread calling startScan, so statistics exists before run starts.
            DeviceScanner.this.statistics = new Statistics(enumerators);
        }

        @Override
        public void run() {
            final String TAG = "DeviceScan:ScanThread";

            LogHub.debug(TAG, "Thread started");

            acquireWakeLock();

            notifyScanStarting();

            // Each enumerator is reset, scanned and closed in turn; isPaused returning true after
            // an abort skips the rest.
            for (ContentEnumerator ce : enumerators) {
                ce.reset();
                scanEnumerator(ce);
                ce.close();
                if (isPaused()) {
                    break;
                }
            }

            // Async scans must drain before the wait on reference scans begins.
            waitForParking();
                        
            waitForReferences();
            
            // Done with everything we can do.
            
            state = ScanState.STOPPED;

            // With the state already STOPPED, callbacks return early, so the counters and
            // detections are final before the end time is taken and listeners are told.
            statistics.markFinished();
            
            // Converted to seconds for the log; 125 s prints as 2m5s.
            long elapsed = statistics.elapsedMillis() / 1000;
            
            if (LogHub.isLoggable(TAG, Log.INFO)) {
                LogHub.debug(TAG, "Device Scan finished in " + (elapsed / 60) + "m" + (elapsed % 60) + "s");
                LogHub.debug(TAG, "Time used in clean notifications : " + String.format("%.2f", (float)cleanNotifyTime / 1000F));
                LogHub.debug(TAG, "Time used in threat notifications: " + String.format("%.2f", (float)threatNotifyTime / 1000F));
            }

            // The list is copied and delivered while holding the detections lock.
            synchronized (detections) {
                notifyScanFinished(result, new LinkedList<ScanReport>(detections.values()));
            }

            // Released only after listeners have been told the scan finished.
            releaseWakeLock();

            LogHub.debug(TAG, "Thread terminated");
        }

        
        /**
         * Scans one enumerator in up to two passes: reference scanners first, over a cached copy
         * of the items, then the remaining scanners over the same items.
         */
        private void scanEnumerator(ContentEnumerator ce) {
            
            final String TAG = "DeviceScan:ScanThread";

            final String type = ce.getType();

            ContentEnumerator source = ce;
            
            // Rewound before the emptiness check; an empty enumerator is marked done so its
            // progress counts as 1.
            source.rewind();
            if (!source.hasMore()) {
                statistics.onEnumeratorDone(ce);
                return;
            }
            
            // Without a matching scanner the enumerator is also marked done and skipped.
            List<Scanner> list = scannersFor(type);
            if (list.size() == 0) {
                if (LogHub.isLoggable(TAG, Log.WARN))
                    LogHub.info(TAG, "No scanner registered for " + type);
                statistics.onEnumeratorDone(ce);
                return;
            }

            // Each scanner is started before any item is evaluated; the non-reference ones are
            // finished at the end.
            for (Scanner scanner : list)
                scanner.start();

            // Sort by order

            Collections.sort(list, new Comparator<Scanner>() {
                // Ascending by getOrder; orders 1 and 3 give -2, so 1 sorts first.
                public int compare(Scanner left, Scanner right) {
                    return left.getOrder() - right.getOrder();
                }
            });

            List<Scanner> metaScanners = new LinkedList<Scanner>();
                        
            // Reference scanners move to metaScanners. maxReferenceRank is raised by every
            // non-async scanner's limit, including those just moved.
            for (Iterator<Scanner> iterator = list.iterator(); iterator.hasNext();) {
                final Scanner scanner = iterator.next();
                final int lim = scanner.getLimit();
                if (scanner.isReference()) {
                    iterator.remove();
                    metaScanners.add(scanner);
                }
                if (!scanner.isAsync() && lim > maxReferenceRank) {
                    maxReferenceRank = lim;
                }
            }
            
            // The reference pass caches the items, counts its scans in activeScans without
            // throttling, flushes the reference scanners and rewinds the cache so the main pass
            // sees the same items.
            if (!metaScanners.isEmpty()) {
                source = new CachedContentEnumerator(ce);
                while (source.hasMore() && !isPaused()) {
                    final ScanItem item = source.nextItem();
                    final AtomicInteger pendingScans;
                    // Set under the item monitor to match the reads in onComplete.
                    synchronized (item) {
                        item.setAttribute("DeviceScan.SeqNum", scanId);
                        item.setAttribute("DeviceScan.PendingScans", new AtomicInteger(0));
                        item.setAttribute("DeviceScan.ByEnumerator", ce);
                        pendingScans = (AtomicInteger) item.getAttribute("DeviceScan.PendingScans");
                    }
                    // The policy returns how many async scans and how many references it counted
                    // for the item against these scanners.
                    final ScanPolicy.ScanCount count = policyFor(type).evaluate(metaScanners, item);
                    pendingScans.addAndGet(count.scans);
                    activeScans.addAndGet(count.scans);
                    referenceScans.addAndGet(count.references);
                    statistics.onItemProgress(item, count.scans + count.references);
                }
                for (Scanner s : metaScanners) {
                    s.flush();
                }
                source.rewind();
            }
            
            // Main pass over the remaining scanners; stops early after an abort.
            while (source.hasMore() && !isPaused()) {

                ScanItem item = source.nextItem();

                final AtomicInteger pendingScans;

                synchronized (item) {
                    item.setAttribute("DeviceScan.SeqNum", scanId);
                    item.setAttribute("DeviceScan.PendingScans", new AtomicInteger(0));
                    item.setAttribute("DeviceScan.ByEnumerator", ce);
                    pendingScans = (AtomicInteger) item.getAttribute("DeviceScan.PendingScans");
                }

                // Each item gets a fresh per-item counter that holds only this pass's async scans.
                ScanPolicy.ScanCount count = policyFor(type).evaluate(list, item);

                pendingScans.addAndGet(count.scans);
                referenceScans.addAndGet(count.references);
                statistics.onItemProgress(item, count.scans + count.references);
                // When a rise makes pendingScans exceed 64, queued work is flushed first so
                // completions can arrive, then the thread blocks in awaitCapacity.
                if (DeviceScanner.this.pendingScans.addAndGet(count.scans) > pendingLimit) {
                    for (Scanner s : list) {
                        s.flush();
                    }
                    awaitCapacity();
                }
            }
            
            // Only the non-reference scanners are flushed and finished here; reference ones were
            // flushed after their pass.
            for (Scanner s : list) {
                s.flush();
                s.finish();
            }
            
        }

        
        /**
         * Blocks while PAUSED and returns true only once the state is ABORTING.
         */
        private boolean isPaused() {
            while (state == ScanState.PAUSED) {
                synchronized (lock) {
                    try {
                        if (state == ScanState.PAUSED)
                            lock.wait();
                    }
                    catch (InterruptedException ex) {
                        // NOP
                    }
                }
            }

            if (state == ScanState.ABORTING) {
                return true;
            }

            return false;
        }

        /**
         * Enters PARKING unless aborting and presets result to ABORTED. It then checks every
         * second, or sooner when onComplete notifies, until both counters reach zero, which sets
         * FINISHED; any other state ends the loop with ABORTED.
         */
        private void waitForParking() {
            synchronized (lock) {
                if (state != ScanState.ABORTING) {
                    state = ScanState.PARKING;
                }
            }

            result = ScanResult.ABORTED;
            
            while (true) {
                synchronized (lock) {
                    if (state == ScanState.PARKING) {
                        try {
                            lock.wait(1000);

                            if ((0 == pendingScans.get()) && (0 == activeScans.get())) {
                                result = ScanResult.FINISHED;
                                LogHub.debug("DeviceScan:ScanThread", "Scan finished successfully");
                                break; // get out of the while
                            }
                        }
                        catch (InterruptedException ex) {
                            // NOP
                        }
                    }
                    else {
                        break;
                    }
                }
            }
        }

        
        /**
         * Waits up to maxReferenceRank seconds in 200 ms steps for non-async scans, showing a
         * growing row of dots. At 600 ms tc is 6, giving 12 dots; at 2000 ms tc returns to 0, so
         * the row restarts every 2 s.
         */
        private void waitForReferences() {
            statistics.setStatus("", null);
            final String TAG = "DeviceScan:ScanThread";
            if (referenceScans.get() <= 0) {
                LogHub.debug(TAG, "No need to wait for reference scans");
                return;
            }
            
            int count = 0;

            int maxWait = maxReferenceRank * 1000;
            while (count<maxWait && referenceScans.get() > 0) {
                if (state == ScanState.PARKING) {
                    synchronized (this) {
                        try {
                            wait(200);
                            count += 200;
                            String status = "";
                            int tc = (count / 100) % 20;
                            for (int i=0;i<tc;i++)
                                status += "..";
                            statistics.setStatus(status, null);
                        }
                        catch (InterruptedException ex) {
                            // NOP
                        }
                    }
                }
                else {
                    // Leaving PARKING for ABORTING records the scan as aborted.
                    if (state == ScanState.ABORTING) {
                        result = ScanResult.ABORTED;
                    }
                    break;
                }
            }
            // Anything still outstanding after the wait aborts every registered scanner, not only
            // those used by this scan.
            if (referenceScans.get() > 0) {
                for (Scanner scanner : scanners)
                    scanner.abort();
            }
            if (referenceScans.get() <= 0) {
                LogHub.debug("DeviceScan:ScanThread", "Reference scans finished");
            }
            else {
                if (LogHub.isLoggable(TAG, Log.WARN))
                    LogHub.info("DeviceScan:ScanThread", "Reference scans did not finish, " + referenceScans.get() + " undone");
            }
        }
        
        @Override
        public void finalize() { 
            LogHub.info("DeviceScan:ScanThread", "garbage collected");
        }
    }

    @Override
    public void finalize() {
        LogHub.info("DeviceScan", "garbage collected");
    }

}
