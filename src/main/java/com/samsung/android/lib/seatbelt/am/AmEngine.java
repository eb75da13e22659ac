package com.samsung.android.lib.seatbelt.am;

import android.content.Context;

import com.zenrivio.ApkEnumerator;
import com.zenrivio.ByteSource;
import com.zenrivio.CloudAppScanner;
import com.zenrivio.ContentEnumerator;
import com.zenrivio.DataSourceType;
import com.zenrivio.DeviceConfig;
import com.zenrivio.DeviceScanner;
import com.zenrivio.EngineUpdater;
import com.zenrivio.InfectionReportSender;
import com.zenrivio.McsEnvironment;
import com.zenrivio.McsScanner;
import com.zenrivio.ScanEnginePool;
import com.zenrivio.ScanItem;
import com.zenrivio.ScanReport;
import com.zenrivio.Scanner;
import com.zenrivio.SingleObjectEnumerator;
import com.zenrivio.Threat;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.UpdateProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Antimalware engine for the Android platform.
 */
public class AmEngine {

    /**
     * Indicates the engine is not used in any kind of operation.
     */
    public static final int STATUS_IDLE = 0x00;

    /**
     * Indicates the engine is currently in a scan task.
     */
    public static final int STATUS_SCANNING = 0x01;

    /**
     * Indicates the engine is updating the database.
     */
    public static final int STATUS_UPDATING = 0x02;

    /**
     * Use single core usage on device.
     */
    public static final int USE_SINGLE_CORE = 1;

    /**
     * Use half of cores on device.
     */
    public static final int USE_HALF_CORES = 2;

    /**
     * Use all cores on device.
     */
    public static final int USE_ALL_CORES = 3;

    /**
     * Contains all opened engines.
     */
    private static final Map<AmEngine, Integer> openedEngines =
            new HashMap<AmEngine, Integer>();

    /**
     * The maximum core usage on all opened engines.
     */
    private static int maxCoreUsage = 0;

    /**
     * Property key value specifies the connection timeout in milliseconds.
     */
    public static final String PROP_KEY_CONNECTION_TIMEOUT =
            "PROP_KEY_CONNECTION_TIMEOUT";

    /**
     * A string array contains all supported property names.
     */
    private static String[] supportedPropertyKeys =
            { PROP_KEY_CONNECTION_TIMEOUT };

    /**
     * Contains android context.
     */
    private Context context = null;

    /**
     * A list contains file types which need to scan.
     */
    private List<String> scanTypes = null;

    /**
     * Engine information.
     */
    private AmEngineInfo info = null;

    /**
     * Engine current status.
     */
    private int status = STATUS_IDLE;

    /**
     * The general lock object used arount this class.
     */
    private final Object lock = new Object();

    /**
     * The general lock object used around properties.
     */
    private final Object propertyLock = new Object();

    /**
     * Holds the values last accepted by setProperty, keyed by a supported property name. Guarded
     * by propertyLock.
     */
    private final HashMap<String, String> properties =
            new HashMap<String, String>();

    /**
     * Scanner of the current scan operation.
     */
    private DeviceScanner coreScanner = null;

    /**
     * Receives results for the scan in progress. Set when a scan starts and cleared by
     * resetScanState.
     */
    private AmScanCallback scanCallback = null;

    private EngineUpdater updater = null;

    /**
     * Receives events for the update in progress. Cleared once the update finishes or is canceled.
     */
    private AmEngineUpdateCallback updateCallback = null;

    /**
     * The updater polls this through shouldCancel. Reset to false at the start of each update.
     */
    private final AtomicBoolean updateCanceled = new AtomicBoolean(false);

    /**
     * In milliseconds. open passes it to the environment in whole seconds, so 10000 becomes "10".
     */
    private long connectionTimeout = 10 * 1000;

    /**
     * Set by onItemClean when an item carries a cloud error. onScanFinished then treats the whole
     * scan as TIMEDOUT. Cleared by resetScanState.
     */
    private boolean cloudError = false;

    /**
     * The last nonzero SDK code from a profile with entity type 1, or 0 for none. onFinished reads
     * it and clears it.
     */
    private int updateErrorCode = 0;

    /**
     * The AmErrorCode passed to onError when a scan ends as TIMEDOUT. Reset to 0 after each
     * finished scan.
     */
    private int scanErrorCode = 0;

    /**
     * Scan event listener used to proxy the generic result.
     */
    private final DeviceScanner.ScanListener scanListener =
            new DeviceScanner.ScanListener() {

                @Override
                public void onScanStarting() {
                    // Ignore this event.
                }

                @Override
                public void onThreatFound(ScanReport scanReport) {
                    // Each threat in the report becomes its own onDetected call with the same
                    // path. Exceptions thrown by the callback are swallowed.
                    try {
                        for (Threat t : scanReport.getThreats()) {
                            AmScanResult res = new AmScanResult(
                                    scanReport.getItem().getPath());
                            res.setMalwareInfoSimple(
                                    t.getName(),
                                    toCategoryCode(
                                    t.getCategory()),
                                    toRiskCode(t.getType()));
                            scanCallback.onDetected(res);
                        }
                        // Called once per report, after all of its threats have been delivered.
                        reportFileScanned(scanReport.getItem());
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                public void onItemClean(ScanItem item, int progress) {
                    try {
                        // Items the cloud scanner could not classify are reported as a detection
                        // with no name, unspecified category and unspecified risk. The exception
                        // is an item whose cloud lookup failed.
                        if (item.getAttribute("CloudAppScanner.Unknown") != null) {
                            AmScanResult res = new AmScanResult(item.getPath());
                            res.setMalwareInfoSimple(null, 0, 0);

                            if (item.getAttribute(" CloudAppScanner.Error") != null
                                    && !"0".equals(item.getAttribute(
                                            " CloudAppScanner.Error").toString())) {
                                cloudError = true;
                                String errorCode = item.getAttribute(
                                        " CloudAppScanner.Error").toString();
                                // Maps the cloud error text to an AmErrorCode: "1" is timeout, "2"
                                // is connection failure, "3" is network I/O, and anything else is
                                // unknown.
                                if (String.valueOf(2)
                                        .equals(errorCode))
                                    scanErrorCode =
                                            AmErrorCode.ERROR_CONNTECTION_FAILURE;
                                else if (String.valueOf(1)
                                        .equals(errorCode))
                                    scanErrorCode = AmErrorCode.ERROR_TIMEOUT;
                                else if (String.valueOf(3)
                                        .equals(errorCode))
                                    scanErrorCode =
                                            AmErrorCode.ERROR_NETWORK_IO;
                                else
                                    scanErrorCode = AmErrorCode.ERROR_UNKNOWN;
                            }
                            else {
                                scanCallback.onDetected(res);
                            }
                        }
                        else {
                            // Items without the unknown marker are treated as clean.
                            scanCallback.onClean(item.getPath());
                        }
                        // Runs after onDetected or onClean, so onFileScanned always follows the
                        // item's result.
                        reportFileScanned(item);
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                public void onScanned(Scanner scanner, ScanItem item) {
                    // Ignore this event.
                }

                @Override
                public void onScanFinished(DeviceScanner.ScanResult result,
                        List<ScanReport> reports) {
                    // A cloud error on any item overrides the result the scanner reported.
                    if (cloudError) {
                        result = DeviceScanner.ScanResult.TIMEDOUT;
                    }
                    synchronized (lock) {
                        try {
                            // TIMEDOUT has no break, so it reports onError and then onCanceled.
                            // Every result, including success, ends with onCompleted.
                            switch (result) {
                                case TIMEDOUT:
                                    scanCallback.onError(scanErrorCode);
                                case ABORTED:
                                    scanCallback.onCanceled();
                                    break;
                                default:
                                    break;
                            }
                            scanCallback.onCompleted();
                        }
                        catch (Exception e) {
                        }
                        finally {
                            // Cleanup runs even if a callback throws. The engine returns to
                            // STATUS_IDLE so a new scan can start.
                            try {
                                scanErrorCode = 0;
                                coreScanner.removeListener(scanListener);
                                resetScanState();
                            }
                            catch (Exception e) {
                            }
                        }
                    }

                    // If threats were found, send the infection report.

                    if (!reports.isEmpty() && context != null) {
                        // Sent only when the scanner produced at least one report and the engine
                        // is still open. close clears context.
                        InfectionReportSender.send(context);
                    }
                }

                /**
                 * Reports a scanned app or file to the callback, unless the
                 * cloud scan failed for it.
                 *
                 * @param item
                 */
                private void reportFileScanned(ScanItem item) {
                    // Items whose cloud lookup failed are not reported as scanned.
                    if (item.getAttribute(" CloudAppScanner.Error") != null) {
                        return;
                    }
                    // Only app and file items are reported; other data source types are skipped.
                    if (item.getType().equals(
                            DataSourceType.APP.getValue())
                            || item.getType().equals(
                                    DataSourceType.FILE.getValue())) {
                        scanCallback.onFileScanned(item.getPath());
                    }
                }
            };

    /**
     * Update event listener used to proxy the generic result.
     */
    private final EngineUpdater.UpdateListener updateListener =
            new EngineUpdater.UpdateListener() {
                @Override
                public void onStarted() {
                    // Ignore it.
                }

                @Override
                public void onProgress(int countDownloaded,
                        int countTotal, int contentType) {
                    try {
                        // Only progress for content type 1 is forwarded to the callback.
                        if (contentType == 1) {
                            updateCallback.onProgress(countDownloaded,
                                    countTotal);
                        }
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                public boolean shouldCancel() {
                    return updateCanceled.get();
                }

                @Override
                public void onProfile(UpdateProfile profile) {
                    if (null != profile) {
                        // Only profiles of entity type 1 touch the error code. A mapped code of 0
                        // clears any earlier one.
                        if (profile.getEntityType() == 1) {
                            int sdkErrorCode =
                                    MCSEngineBase.getErrorCode(profile
                                            .getErrorCode());
                            if (sdkErrorCode != 0) {
                                updateErrorCode =
                                        MCSEngineBase.getErrorCode(profile
                                        .getErrorCode());
                            }
                            else {
                                updateErrorCode = 0;
                            }
                        }

                    }

                }

                @Override
                public void onFinished(boolean hasUpdate,
                        boolean notModified, boolean hasError) {
                    // Runs under the lock, as a finished scan does: an update can finish before
                    // update() has set STATUS_UPDATING, and one requested once this one is idle
                    // must not lose its callback to this cleanup.
                    synchronized (lock) {
                        try {
                            // A not-modified result reaches the callback as a cancellation, not as an
                            // error.
                            if (notModified) {
                                updateCallback.onCanceled();
                            }
                            else {
                                // An error is reported only when nothing was updated and a nonzero
                                // code was recorded. Codes 11300 and 39 map to timeout. Codes 11000 to
                                // 11198 map to network I/O. Everything else maps to connection
                                // failure.
                                if (!hasUpdate && updateErrorCode != 0) {
                                    if (updateErrorCode == 11300
                                            || updateErrorCode == 39) {
                                        updateCallback
                                                .onError(AmErrorCode.ERROR_TIMEOUT);
                                    }
                                    else if (updateErrorCode >= 11000
                                            && updateErrorCode < 11199)

                                        updateCallback
                                                .onError(AmErrorCode.ERROR_NETWORK_IO);
                                    else
                                        updateCallback
                                                .onError(
                                                        AmErrorCode.ERROR_CONNTECTION_FAILURE);
                                }

                            }
                        }
                        catch (Exception e) {

                            // If the callback itself threw, it is called once more with a connection
                            // failure.
                            updateCallback
                                    .onError(
                                            AmErrorCode.ERROR_CONNTECTION_FAILURE);
                        }
                        finally {
                            // Set first, so the engine is idle even if the rest of this cleanup
                            // throws.
                            status = STATUS_IDLE;
                            try {
                                AmEngineInfo oldInfo = info;
                                ScanEnginePool pool =
                                        ScanEnginePool.getInstance();
                                // The versions are re-read from the pool, so onCompleted receives the
                                // info from before and after the update.
                                info =
                                        new AmEngineInfo(
                                                pool.getMcsVersion(), pool
                                                .getDataVersion());
                                updateCallback.onCompleted(oldInfo,
                                        info);

                                updater.removeListener(updateListener);
                                updateCallback = null;
                                updateErrorCode = 0;
                            }
                            catch (Exception e) {
                                updateCallback
                                        .onError(
                                                AmErrorCode.ERROR_CONNTECTION_FAILURE);
                            }
                        }
                    }
                }
            };

    /**
     * AmEngine constructor.
     */
    public AmEngine() {

        // Seeds the property map with the default 10000 ms. getProperty therefore returns a value
        // before any setProperty call.
        try {
            this.setProperty(PROP_KEY_CONNECTION_TIMEOUT,
                    String.valueOf(connectionTimeout));
        }
        catch (AmEnginePropertyException e) {
            // There will not be an exception here.
        }

    }

    /**
     * Open the antimalware engine with default configuration.
     */
    public void open(Context context) {

        open(context, USE_HALF_CORES);
    }

    /**
     * Open the antimalware engine and set how many processor cores will be
     * involved in the operation.
     * 
     * @param useCores
     *            Core usage. Must be USE_SINGLE_CORE, USE_HALF_CORES or
     *            USE_ALL_CORES.
     */

    public void open(Context context, int useCores) {

        // Keeps the application context rather than the caller's, so the engine does not hold on
        // to an activity or service.
        this.context = context.getApplicationContext();
        // Integer division truncates to whole seconds. For example, 10000 ms gives "10" and 1500
        // ms gives "1".
        McsEnvironment.setConnTimeout(String
                .valueOf(connectionTimeout / 1000));
        ScanEnginePool.init(this.context,
                McsEnvironment.getConfigAtoms(this.context));
        ScanEnginePool
                .setConfigAtoms(McsEnvironment.getConfigAtoms(this.context));
        ScanEnginePool pool = ScanEnginePool.getInstance();

        // Versions are captured at open and refreshed only after an update finishes.
        info =
                new AmEngineInfo(pool.getMcsVersion(), pool.getDataVersion());

        // Every scan passes these three data source types to the device scanner.
        scanTypes = new ArrayList<String>(3);
        scanTypes.add(DataSourceType.APP.getValue());
        scanTypes.add(DataSourceType.FILE.getValue());
        scanTypes.add(DataSourceType.DATA.getValue());

        updater = EngineUpdater.getInstance();
        // May raise the shared pool thread mode if this engine asks for more cores than any other
        // open engine.
        registerEngine(this, useCores);
    }

    /**
     * Close opened engine.
     */
    public void close() {

        // Clears only the open state. A scan or update in progress is not stopped here.
        context = null;
        scanTypes = null;
        info = null;
        unregisterEngine(this);
    }

    /**
     * Class-wide lock, because openedEngines and maxCoreUsage are shared by all engines. The mode
     * is applied only when the maximum rises. For example, engines opened at 2 and then 3 switch
     * the pool to MAX, and a later 1 changes nothing. Opening the same engine again replaces its
     * recorded mode.
     */
    private synchronized static void registerEngine(AmEngine engine,
            int coreMode) {

        if (coreMode > maxCoreUsage) {
            maxCoreUsage = coreMode;
            applyCoreMode(maxCoreUsage);
        }
        openedEngines.put(engine, coreMode);
    }

    private synchronized static void unregisterEngine(AmEngine engine) {

        // An engine that is not open, or already closed, changes nothing.
        if (!openedEngines.containsKey(engine)) {
            return;
        }
        int coreMode = openedEngines.remove(engine);
        // An engine below the maximum leaves the mode alone. One at the maximum forces a recount,
        // so with two engines at 3, closing one recounts and still finds 3.
        if (coreMode < maxCoreUsage) {
            return;
        }
        coreMode = 0;
        for (Integer opened : openedEngines.values()) {
            if (opened > coreMode) {
                coreMode = opened;
            }
        }
        maxCoreUsage = coreMode;
        // With no engines left, maxCoreUsage becomes 0, but the pool goes back to COOP, the same
        // mode as open's USE_HALF_CORES default.
        if (coreMode == 0) {
            coreMode = USE_HALF_CORES;
        }
        applyCoreMode(coreMode);
    }

    /**
     * Values other than the three USE_ constants leave the pool mode unchanged.
     */
    private static void applyCoreMode(int coreUsage) {

        if (coreUsage == AmEngine.USE_ALL_CORES) {
            ScanEnginePool.getInstance().setMode(
                    ScanEnginePool.ThreadMode.MAX);
        }
        else if (coreUsage == AmEngine.USE_HALF_CORES) {
            ScanEnginePool.getInstance().setMode(
                    ScanEnginePool.ThreadMode.COOP);
        }
        else if (coreUsage == AmEngine.USE_SINGLE_CORE) {
            ScanEnginePool.getInstance().setMode(
                    ScanEnginePool.ThreadMode.MIN);
        }
    }

    public synchronized static int getOpenedEngineCount() {
        return openedEngines.size();
    }

    /**
     * Scan local installed application against virus.
     * 
     * @param pkgName
     *            Local application to scan.
     * @throws AmScanException
     *             If the engine fails to begin the scan.
     */
    public void scanLocal(String pkgName, AmScanCallback callback)
            throws AmScanException {

        // Rejects a new scan while the engine is scanning or updating. startScan checks again
        // under the lock.
        if (status != STATUS_IDLE) {
            throw new AmScanException();
        }
        ApkEnumerator enumerator = new ApkEnumerator(context, pkgName);
        // Only the single-package local scan sets this limit.
        enumerator.setLimit(10);
        startScan(enumerator, callback);
    }

    /**
     * Scan local installed listed application against virus.
     * 
     * @param pkgName
     *            Local applications to scan.
     * @throws AmScanException
     *             If the engine fails to begin the scan.
     */
    public void scanLocal(String[] pkgName, AmScanCallback callback)
            throws AmScanException {

        if (status != STATUS_IDLE) {
            throw new AmScanException();
        }
        ApkEnumerator enumerator =
                new ApkEnumerator(context, Arrays.asList(pkgName));
        startScan(enumerator, callback);
    }

    /**
     * Scan suspected byte array content against virus.
     * 
     * @param data
     *            Byte array content.
     * @throws AmScanException
     *             If the engine fails to begin the scan.
     */
    public void scanLocal(byte[] data, AmScanCallback callback)
            throws AmScanException {

        if (status != STATUS_IDLE) {
            throw new AmScanException();
        }
        ByteSource entry = new ByteSource(data, "", "");
        SingleObjectEnumerator enumerator = new SingleObjectEnumerator(entry);
        startScan(enumerator, callback);
    }

    /**
     * Scan local installed application against virus with Cloud.
     * 
     * @param pkgName
     *            Local application to scan.
     * @throws AmScanException
     *             If the engine fails to begin the scan.
     */
    public void scanCloud(String pkgName, AmScanCallback callback)
            throws AmScanException {

        if (status != STATUS_IDLE) {
            throw new AmScanException();
        }

        ApkEnumerator enumerator = new ApkEnumerator(context, pkgName);
        startCloudScan(enumerator, callback);
    }

    /**
     * Scan local installed listed applications against virus with Cloud.
     * 
     * @param pkgName
     *            Local applications to scan.
     * @throws AmScanException
     *             If the engine fails to begin the scan.
     */
    public void scanCloud(String[] pkgName, AmScanCallback callback)
            throws AmScanException {

        if (status != STATUS_IDLE) {
            throw new AmScanException();
        }

        ApkEnumerator enumerator =
                new ApkEnumerator(context, Arrays.asList(pkgName));
        startCloudScan(enumerator, callback);
    }

    /**
     * Scan suspected byte array content against virus with Cloud.
     * 
     * @param data
     *            Byte array content.
     * @throws AmScanException
     *             If the engine fails to begin the scan.
     */
    public void scanCloud(byte[] data, AmScanCallback callback)
            throws AmScanException {

        if (status != STATUS_IDLE) {
            throw new AmScanException();
        }
        ByteSource entry = new ByteSource(data, "", "");
        SingleObjectEnumerator enumerator = new SingleObjectEnumerator(entry);
        startCloudScan(enumerator, callback);
    }

    /**
     * Cancel current scanning operations.
     * 
     * @throws AmScanException
     *             If the engine is not in any scanning operation.
     */
    public void cancelScan() throws AmScanException {

        // The listener is removed before aborting, so this method delivers onCanceled and
        // onCompleted rather than onScanFinished.
        if (status != STATUS_SCANNING) {
            throw new AmScanException();
        }
        try {
            coreScanner.removeListener(scanListener);
            coreScanner.abortScan();
            scanCallback.onCanceled();
            scanCallback.onCompleted();
        }
        catch (Exception e) {

        }
        // Runs even if a callback throws, returning the engine to idle.
        resetScanState();
    }

    /**
     * Update virus signature database from the update server.
     * 
     * @param deviceId
     *            Unique identity of the applications.
     * @throws AmEngineUpdateException
     *             If the engine fails to update virus database.
     */
    public void update(String deviceId, AmEngineUpdateCallback callback)
            throws AmEngineUpdateException {

        if (status != STATUS_IDLE) {
            throw new AmEngineUpdateException();
        }
        synchronized (lock) {
            updateCanceled.set(false);
            updateCallback = callback;
            updater.addListener(updateListener);
            // The update URL is built from the device id, and the attribution id is sent with it.
            updater.updateFromUrl(DeviceConfig.getInstance(context)
                    .buildUpdateUrl(deviceId),
                    DeviceConfig.getInstance(context).getAttributionId());

            // If the updater is not running right after the request, status is left unchanged and
            // the caller gets an exception.
            if (!updater.isUpdating()) {
                throw new AmEngineUpdateException(
                        "Internal state error; previous update not completely finished.", 0);
            }
            // Status changes only once the updater reports that it is running.
            status = STATUS_UPDATING;
        }
    }

    /**
     * Update virus signature database from a local update package.
     * 
     * @param zipPath
     *            Full path of the update package.
     * @throws AmEngineUpdateException
     *             If the engine fails to update virus database.
     */
    public void updateFromFile(String zipPath, AmEngineUpdateCallback callback)
            throws AmEngineUpdateException {

        if (status != STATUS_IDLE) {
            throw new AmEngineUpdateException();
        }
        synchronized (lock) {
            updateCanceled.set(false);
            updateCallback = callback;
            updater.addListener(updateListener);
            updater.updateFromFile(zipPath, false);
            if (!updater.isUpdating()) {
                throw new AmEngineUpdateException(
                        "Internal state error; previous update not completely finished.", 0);
            }
            status = STATUS_UPDATING;
        }
    }

    /**
     * Cancel current update operation.
     * 
     * @throws AmEngineUpdateException
     *             If the engine is not currently updating virus database.
     */
    public void cancelUpdate() throws AmEngineUpdateException {

        if (status != STATUS_UPDATING) {
            throw new AmEngineUpdateException();
        }
        updater.requestCancel();
        updater.removeListener(updateListener);
        try {
            // The flag is also answered through shouldCancel if the updater polls again.
            updateCanceled.set(true);
            updateCallback.onCanceled();
            // A canceled update leaves the versions as they were, so the same info object is
            // passed as both old and new.
            updateCallback.onCompleted(info, info);
            updateCallback = null;
        }
        catch (Exception e) {

        }
        status = STATUS_IDLE;
    }

    /**
     * Get property value by given key.
     * 
     * @param key
     *            Property key.
     * @return The property value bind to the key specified.
     * @throws AmEnginePropertyException
     *             If no such key in supported list.
     * @throws NullPointerException
     *             If key is <tt>null</tt>.
     */
    public String getProperty(String key) throws AmEnginePropertyException,
    NullPointerException {

        if (key == null)
            throw new NullPointerException();
        synchronized (propertyLock) {
            for (int i = 0; i < supportedPropertyKeys.length; ++i) {
                if (supportedPropertyKeys[i].equals(key)) {
                    // Returns null for a supported key that has never been set.
                    return properties.get(key);
                }
            }
            throw new AmEnginePropertyException();
        }
    }

    /**
     * Set property value specified by key.
     * 
     * @param key
     *            Property key.
     * @return The previous property value bind to the key specified.<br/>
     *         If current key has no value yet, a <tt>null</tt> is returned.
     * @throws AmEnginePropertyException
     *             If no such key in supported list or the property key cannot
     *             be set with specified value.
     * @throws NullPointerException
     *             If key or value is <tt>null</tt>.
     */
    public String setProperty(String key, String value)
            throws AmEnginePropertyException, NullPointerException {

        if (key == null || value == null)
            throw new NullPointerException();
        synchronized (propertyLock) {
            for (int i = 0; i < supportedPropertyKeys.length; ++i) {
                if (supportedPropertyKeys[i].equals(key)) {
                    // applyProperty runs before the value is stored. A value it rejects, such as a
                    // non-numeric timeout, is never stored, and the break leads to
                    // AmEnginePropertyException.
                    try {
                        applyProperty(key, value);
                    }
                    catch (Exception e) {
                        break;
                    }
                    return properties.put(key, value);
                }
            }
            throw new AmEnginePropertyException();
        }
    }

    private void applyProperty(String key, String value) {

        if (key.equals(AmEngine.PROP_KEY_CONNECTION_TIMEOUT)) {
            // Takes effect for the next open and the next cloud scan. An environment that is
            // already open keeps its old timeout.
            connectionTimeout = Long.parseLong(value);
            return;
        }
    }

    /**
     * Get engine related information.
     * 
     * @return An instance of AmEngineInfo which contains engine information.
     */
    public AmEngineInfo getInfo() {

        return info;
    }

    /**
     * Get current engine status.
     */
    public int getStatus() {

        return status;
    }

    /**
     * Get progress rate of current operation.
     * 
     * @return A integer value ranged from 0 which means no progress to 100
     *         which means the operation is finished.
     */
    public int getProgress() {

        try {
            // Progress is a fraction that the cast truncates, so 0.456 gives 45. Returns 0 when no
            // scan is running, because coreScanner is then null.
            return (int) (coreScanner.getStatistics().progress * 100);
        }
        catch (Exception e) {
            return 0;
        }
    }

    private void startScan(ContentEnumerator fsit,
            AmScanCallback callback) throws AmScanException {

        synchronized (lock) {
            // Checked under the lock, unlike the status test in the public scan methods.
            if (coreScanner != null) {
                throw new AmScanException("previous scan unfinished", 0);
            }
            coreScanner = new DeviceScanner(context);
            coreScanner.addEnumerator(fsit);
            coreScanner.addScanner(new McsScanner(context));
            coreScanner.addListener(scanListener);
            scanCallback = callback;
            if (!coreScanner.startScan(scanTypes)) {
                // Leaves the engine free for the next scan.
                coreScanner.removeListener(scanListener);
                resetScanState();
                throw new AmScanException("core engine cannot scan", 0);
            }
            // Status changes only after the scan has actually started.
            status = STATUS_SCANNING;
        }
    }

    // Starts a scan that uses the cloud app scanner.
    private void startCloudScan(ContentEnumerator cloudFsit,
            AmScanCallback callback) throws AmScanException {

        synchronized (lock) {
            if (coreScanner != null) {
                throw new AmScanException("previous scan unfinished", 0);
            }

            CloudAppScanner cloudScanner =
                    new CloudAppScanner(context,
                            10, -10);
            // Cloud lookups use the engine's connection timeout in milliseconds, as set through
            // the property.
            cloudScanner.setTimeout(connectionTimeout);

            coreScanner = new DeviceScanner(context);
            coreScanner.addEnumerator(cloudFsit);
            coreScanner.addScanner(cloudScanner);
            coreScanner.addListener(scanListener);
            scanCallback = callback;
            if (!coreScanner.startScan(scanTypes)) {
                // Leaves the engine free for the next scan.
                coreScanner.removeListener(scanListener);
                resetScanState();
                throw new AmScanException("core engine cannot scan", 0);
            }
            status = STATUS_SCANNING;
        }
    }

    /**
     * Clearing coreScanner lets the next scan pass its unfinished-scan check.
     */
    private void resetScanState() {

        scanCallback = null;
        coreScanner = null;
        cloudError = false;
        status = STATUS_IDLE;
    }

    /**
     * Categories not listed map to CAT_UNSPECIFIED.
     */
    private static int mapCategoryCode(
            Threat.DetectionCategory detectionCategory) {

        switch (detectionCategory) {
            case Generic:
                return AmScanResult.CAT_GENERIC;

            case PUP:
                return AmScanResult.CAT_RISKY;

            case Malware:
                return AmScanResult.CAT_MALWARE;

            default:
                return AmScanResult.CAT_UNSPECIFIED;
        }
    }

    /**
     * Threat types not listed map to RISK_UNSPECIFIED.
     */
    private static int mapRiskCode(Threat.ThreatType threatType) {

        switch (threatType) {
            case Exploit:
            case Malware:
            case Phishing:
            case Trojan:
            case Virus:
                return AmScanResult.RISK_HIGH;

            case PUP:
            case Suspicious:
                return AmScanResult.RISK_MEDIUM;

            case Spam:
            case Other:
                return AmScanResult.RISK_LOW;

            default:
                return AmScanResult.RISK_UNSPECIFIED;
        }
    }

    /**
     * Public entry to the category mapping used when building scan results.
     */
    public static int toCategoryCode(
            Threat.DetectionCategory detectionCategory) {

        return mapCategoryCode(detectionCategory);
    }

    public static int toRiskCode(Threat.ThreatType riskType) {

        return mapRiskCode(riskType);
    }
}
