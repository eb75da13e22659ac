/*
 * Scans ScanItem objects asynchronously through the shared ScanEnginePool and reports the outcome
 * to a ScanCallback. scan records the item as active, attaches the engine listener and an array of
 * configuration atoms to it as attributes, and submits it to the pool. The pool calls onScanning
 * for progress and onScanned when the scan ends. onScanned drops the item from the active set,
 * turns infections into Threat objects and a ScanReport, and sends onComplete to the listener. It
 * then attaches a DetectionReport with signature profiles to the item, and abort cancels every
 * item still active.
 */
package com.zenrivio;

import android.content.Context;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.Profile;
import com.zenrivio.engine.ScanResult;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Scanner backed by the MCS scan engine.
 * 
 */
public class McsScanner implements Scanner {

    /**
     * Set through setCallback; every notification is skipped while it is null.
     */
    protected ScanCallback listener = null;
    
    /**
     * Read from the mcs_weight setting and returned by getId, so it is also the scanner id stamped
     * on every Threat and ScanReport.
     */
    private final int weight;
    
    private final int priority;
    
    /**
     * Items submitted but not yet finished; scan, onScanned and abort all change it, each under
     * its monitor.
     */
    private final Set<ScanItem> activeObjects = new HashSet<ScanItem>();
    
    private final List<String> scanTypes;
    
    private final ScanEnginePool engine;
    
    /**
     * Together with scanApps and flagPurposeOnly, decides the values configureScan writes into the
     * configuration atoms.
     */
    private boolean filterByType = true;
    
    private boolean scanApps = true;
    
    private boolean flagPurposeOnly = false;
    
    /**
     * Weight and priority come from the "com.zenrivio.vsm" settings. They fall back to 0 when a key
     * is absent or when the dummy attributes are returned.
     */
    public McsScanner(final Context context) {
        scanTypes = new LinkedList<String>();
        
        final SettingsReader attributes = (new AttributesManagerDelegate(context)).lookup("com.zenrivio.vsm");
        weight = attributes.getInt("mcs_weight", 0);
        priority = attributes.getInt("mcs_priority", 0);
        
        // Accepts every type name DataSourceType provides; getTypes returns this list itself.
        scanTypes.addAll(DataSourceType.getNames());
        
        // A null pool makes scan report an error instead of submitting.
        engine = ScanEnginePool.getInstance();
    }
    
    /**
     * One listener shared by all items; it tells items apart by the ScanItem the engine passes
     * back.
     */
    private final ScanEnginePool.ScanListener engineCallback = new ScanEnginePool.ScanListener() {
        
        /**
         * The callback notifying that the given <code>ScanItem</code> is being scanned.
         */
        @Override
        public void onScanning(ScanItem item, String filePath, long position) {
            if (null != listener) {
                // Progress is forwarded as onResult with the file path and the position within the
                // item.
                listener.onResult(McsScanner.this, item, filePath, position);
            }
        }
        
        /**
         * The callback notifying that the given <code>ScanItem</code> has been scanned.
         * @see com.zenrivio.ScanEnginePool.ScanListener#onScanned(ScanItem, ScanResult)
         */
        @Override
        public void onScanned(ScanItem item, ScanResult result) {
            // Removed first so a later abort does not cancel an item whose scan has already
            // finished.
            synchronized (activeObjects) {
                activeObjects.remove(item);
            }
            
            item.getAttribute("McsScanEngine.ConfigAtoms");
            item.getAttribute("McsScanEngine.ScanCB");
            
            ScanReport treport = null;
            
            Infection[] infections = null;
            if (null != result) {
                infections = result.getInfections();
            }
            
            // Only infections without purpose bit 1 are reported here
            if (null != infections && infections.length > 0) {
                // Counts first to size the array exactly. Example: purposes 0, 1 and 2 give 0 & 1
                // = 0, 1 & 1 = 1 and 2 & 1 = 0, so two threats are built and the infection with
                // purpose 1 is left out.
                int detectionCount = 0;
                
                for (final Infection infection : infections) {
                    if ((infection.getPurpose() & 1) == 0) {
                        detectionCount++;
                    }
                }
                
                if (0 != detectionCount) {
                    Threat[] threats = new Threat[detectionCount];
                    for (int i = 0, j = 0; i < infections.length; i++) {
                        if ((infections[i].getPurpose() & 1) == 0) {
                            threats[j++] = toThreat(item, infections[i]);
                        }
                    }
                    
                    // treport stays null when no infection qualifies, and that null reaches
                    // onScanResult and onComplete as the result.
                    treport = ScanReport.create(item, threats, getId());
                }
            }
            
            // Runs before the listener hears onComplete, so subclasses see the filtered report
            // first.
            onScanResult(item, treport);
            
            if (null != listener) {
                listener.onComplete(McsScanner.this, item, treport, true);
            }

            // Runs after onComplete and, unlike the filtered report above, covers every infection
            // whatever its purpose.
            reportDetections(item, result);
        }
        
        /**
         * Reports all infections together with the signature profiles of the result.
         * 
         * @param item
         * @param result
         */
        private void reportDetections(ScanItem item, ScanResult result) {
            Threat[] threats = null;
            ScanReport report = null;
            DetectionReport detectionReport = null;
            
            ProfileSet[] profileSets = null;
            
            Infection[] infections = null;
            if (null != result) {
                infections = result.getInfections();
            }
            
            // Built from all infections; stays null when there are none.
            if (null != infections && infections.length > 0) {
                threats = new Threat[infections.length];
                for (int i = 0; i < infections.length; i++) {
                    threats[i] = toThreat(item, infections[i]);
                }
        
                report = ScanReport.create(item, threats, getId());
            }
            
            // Profiles and the detection report are built only when a listener exists, since the
            // item attribute and onStarted both depend on it.
            if (null != listener) {
                Profile[] profiles = null;
                if (null != result) {
                    profiles = result.getProfiles();
                }
        
                if (null != profiles && profiles.length > 0) {
                    // One ProfileSet per engine profile, holding one record for each signature
                    // profile's record id.
                    profileSets = new ProfileSet[profiles.length];
                    for (int i = 0; i < profiles.length; i++) {
                        Profile.SignatureProfile[] sigProfiles = profiles[i].getSignatureProfiles();
                        ProfileSet.ProfileRecord[] rcs = new ProfileSet.ProfileRecord[sigProfiles.length];
                        for (int j = 0; j < sigProfiles.length; j++) {
                        	rcs[j] = ProfileSet.ProfileRecord.forRecordId(sigProfiles[j].getRecordId());
                        }
                        profileSets[i] = ProfileSet.of(rcs);
                    }
                }
                
                // report is null when the result has no infections; it is passed on as is.
                detectionReport = DetectionReport.create(report, profileSets);
                // The item attribute and the onStarted notification happen only when the detection
                // report carries at least one data item.
                if (null != detectionReport && null != detectionReport.getData() 
                        && null != detectionReport.getData().getItems() 
                                        && detectionReport.getData().getItems().length > 0) {
                    item.setAttribute("McsObjectScanner.Detected.Obj", detectionReport);
                    listener.onStarted(McsScanner.this, item);
                }
            }
        }
    };
    
    /**
     * Called from onScanned with the filtered report, which may be null; the default does nothing.
     */
    protected void onScanResult(ScanItem item, final ScanReport report) {
        // Hook for subclasses
    }

    /**
     * MCS-based engine doesn't need this
     * 
     * @see com.zenrivio.Scanner#finish()
     */
    @Override
    public void finish() {
    }

    /**
     * @see com.zenrivio.Scanner#getTypes()
     */
    @Override
    public List<String> getTypes() {
        return this.scanTypes;
    }

    /**
     * MCS-based engine doesn't need this
     * 
     * @see com.zenrivio.Scanner#flush()
     */
    @Override
    public void flush() {        
    }

    /**
     * Stores the shared listener and the configuration on the item under the McsScanEngine
     * attribute keys, before scan submits it.
     */
    private void configureScan(final ScanItem item) {
        
        ScanEnginePool.ScanListener scanCallback = engineCallback;
        ConfigAtom[] configAtoms = null;
        
        // All bits set by default. Example: with filterByType false and a non-app item, -1 & ~7
        // clears the lowest three bits, leaving 0xFFFFFFFFFFFFFFF8.
        long taskType = -1L;
        if (!filterByType && !item.getType().equals(DataSourceType.APP.getValue())) {
            taskType &= ~7L;
        }
        
        // Example: an app item with scanApps true gives 32 | 2 = 34, and flagPurposeOnly adds bit
        // 1 for 35; a non-app item with the default flags keeps 32.
        int detectionOption = 32;
        if (scanApps && item.getType().equals(DataSourceType.APP.getValue())) {
            detectionOption |= 2;
        }
        
        if (flagPurposeOnly) {
            detectionOption |= 1;
        }
        
        // Each atom pairs a numeric id with a value; the computed detection option and task type
        // go under ids 35 and 10, and the other three are constants.
        configAtoms = new ConfigAtom[] {
                new ConfigAtom(35, detectionOption),
                new ConfigAtom(3, 1),
                new ConfigAtom(4, 0),
                new ConfigAtom(10, taskType),
                new ConfigAtom(11, 10)
        };
        item.setAttribute("McsScanEngine.ScanCB", scanCallback);
        item.setAttribute("McsScanEngine.ConfigAtoms", configAtoms);
    }
    
    /**
     * @see com.zenrivio.Scanner#scan(com.zenrivio.ScanItem)
     */
    @Override
    public void scan(ScanItem item) {
        
        // The item joins activeObjects before submission, so an abort called after this point can
        // cancel it.
        if (null != engine) {
            synchronized (activeObjects) {
                activeObjects.add(item);
            }
            
            this.configureScan(item);
            engine.submitTask(item);
        }
        else {
            // Without an engine the listener gets an error and a completion flagged false with no
            // report.
            if (null != listener) {
                listener.onError(this, item, getName() + " : MCS Engine not ready.");
                listener.onComplete(this, item, null, false);
            }
        }
    }

    /**
     * @see com.zenrivio.Scanner#abort()
     */
    @Override
    public void abort() {
        // Cancels under the activeObjects monitor and empties the set, so later onScanned calls
        // for these items find nothing to remove.
        if (null != engine) {
            synchronized (activeObjects) {
                for (final ScanItem item : activeObjects) {
                    item.cancel();
                }
                
                activeObjects.clear();
            }
        }
    }

    /**
     * MCS-based engine doesn't need this
     *  
     * @see com.zenrivio.Scanner#start()
     */
    public void start() {
    }
    
    /**
     * @see com.zenrivio.Scanner#getName()
     */
    @Override
    public String getName() {
        return "MCS-based Scanner";
    }

    /**
     * @see com.zenrivio.Scanner#getId()
     */
    @Override
    public int getId() {
        // The scanner id is the configured weight, 0 when mcs_weight is absent.
        return weight;
    }

    /**
     * @return the priority read from the "mcs_priority" setting
     */
    @Override
    public int getOrder() {
        return priority;
    }    
    
    /**
     * @see com.zenrivio.Scanner#isReference()
     */
    @Override
    public boolean isReference() {
        return false;
    }

    /**
     * @see com.zenrivio.Scanner#isAsync()
     */
    @Override
    public boolean isAsync() {
        return true;
    }

    /**
     * @see com.zenrivio.Scanner#getLimit()
     */
    @Override
    public int getLimit() {
        return 60;
    }

    /**
     * @see com.zenrivio.Scanner#setCallback(com.zenrivio.Scanner.ScanCallback)
     */
    @Override
    public void setCallback(final ScanCallback callback) {
        this.listener = callback;
    }
    
    private Threat toThreat(final ScanItem item, final Infection infection) {
        Threat.ThreatType type = null;
        
        // Example: engine type 4 maps to Phishing; any code outside 1 to 8 maps to Other.
        switch (infection.getType()) {
        case 1:
            type = Threat.ThreatType.Malware;
            break;
        case 2:
            type = Threat.ThreatType.Spam;
            break;
        case 3:
            type = Threat.ThreatType.PUP;
            break;
        case 4:
            type = Threat.ThreatType.Phishing;
            break;
        case 5:
            type = Threat.ThreatType.Virus;
            break;
        case 6:
            type = Threat.ThreatType.Trojan;
            break;
        case 7:
            type = Threat.ThreatType.Exploit;
            break;
        case 8:
            type = Threat.ThreatType.Suspicious;
            break;
        default:
            type = Threat.ThreatType.Other;
            break;
        }
        
        // The threat combines the item's type, path and priority with the infection's name,
        // variant and inner path, plus this scanner's id.
        return Threat.create(item.getType(), item.getPath(), type, 
                infection.getName(), infection.getVariant(), 
                        infection.getPath(), getId(), item.getPriority());
    }

}
