package com.zenrivio;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * CloudAppScanner that implements the scanner interface
 */
public class CloudAppScanner implements Scanner {
	/** Connection timeout of the cloud request. */
	private long timeoutMillis = 10L * 1000;
	/** Scan engine's ID. */
	private final int apiType;
	/** Scan engine's version. */
	private final int apiVersion;
	/** Call back to scan result */
	protected Scanner.ScanCallback listener = null;
	/** Scan time out */
	private int		timeoutSeconds = 60;
	
	/** Application environment. */
	private final Context context;
	/** Performs scans in bulk without blocking. */
	private ScanWorker worker = null;
	/** Every worker that a flush has made, so that abort reaches all of them. */
	private final List<ScanWorker> workers = new LinkedList<ScanWorker>();
	/** Pending scan items, keyed by app hash */
	private final Map<String, ScanItem> pendingItems = new HashMap<String, ScanItem>();
	/** Pending app info list */
	private List<AppInfo> 	pendingApps = new LinkedList<AppInfo>();
	

	/**
	 * Constructor that Initializes a new instance of {@link CloudAppScanner}.
	 * 
	 * @param context
	 * @param apiType
	 * @param apiVersion
	 */
	public CloudAppScanner(Context context, int apiType, int apiVersion) {
		this.apiType = apiType;
		this.apiVersion = apiVersion;
		// Keeps the application context rather than the caller's, and the worker is given the
		// same, so neither holds on to an Activity.
		this.context = context.getApplicationContext();
	}
		
	/**
	 * Submit a batch of pending scan items to the worker to issue scan. NOTE:
	 * listener should be a valid object
	 */
	private synchronized void submitPending() {
		// With nothing queued, no worker is created and pendingApps is left as it is.
		if (pendingApps.size() == 0) {
			return;
		}

		try {
			// Each flush makes a new worker, whose thread starts in its constructor. Each is kept
			// in workers for abort.
			worker = new ScanWorker(context, timeoutMillis);
			synchronized (workers) {
				workers.add(worker);
			}
			worker.setCallback(new com.zenrivio.ScanCallback() {
				@Override
				public void onScanResult(ScanResponse response) {
					for (ScanResponse.ScanResultItem item : response.results) {
						ScanItem scanItem = null;
						synchronized (pendingItems) {
							// Results are matched back to scan items by app hash. Removing the
							// entry lets a later scan of the same hash be queued again.
							scanItem = pendingItems.remove(item.appInfo.getAppHash());
						}
						// A result for a hash that is not pending has no item to complete.
						if (scanItem == null) {
							continue;
						}

						String key = "";
						Object value = null;
						// For unknown app
						if (item.resultCode == 1 || item.resultCode == 200){
							key = "CloudAppScanner.Unknown";
							value = true;
							scanItem.setAttribute(key, value);
						}

						// app data item
						Threat threat = null;
						if (item.request != null) {
							threat = ScanResultFactory.createScanResult(context, item.request, apiType);
						}

						// For Error
						if (response.getErrCode() != 0 ){
							key = " CloudAppScanner.Error";
							value = response.getErrCode();
							scanItem.setAttribute(key,value);
						}

						// No scan result
						if (threat == null) {
							// This callback runs on the worker thread, not on the thread that
							// called flush.
							listener.onComplete(CloudAppScanner.this, scanItem, null, true);
						} else {
							// create scan report
							ScanReport report = ScanReport.create(scanItem, new Threat[] { threat }, apiType);
							listener.onComplete(CloudAppScanner.this, scanItem, report, true);
						}
					}
				}
			});

			// Lists of more than 32 apps are split into batches of 32. A shorter list is queued as
			// the same object.
			worker.enqueue(pendingApps);
		} catch (Exception e) {
			// If the worker cannot be built or fed, every pending app is taken out of pendingItems
			// and completed as failed, so none stays pending.
			for (AppInfo appInfo : pendingApps) {
				ScanItem scanItem = null;
				synchronized (pendingItems) {
					scanItem = pendingItems.remove(appInfo.getAppHash());
				}
				if (scanItem != null) {
					if (listener != null) {
						listener.onError(this, scanItem, "CloudScan engine is not available");
						listener.onComplete(this, scanItem, null, false);
					}
				}
			}
		}

		// Replaced rather than cleared, because the worker may still hold this very list as one of
		// its batches.
		pendingApps = new LinkedList<AppInfo>();
	}
		
	/** 
	 * CloudAppScanner start that will do nothing for cloud scanner start.
	 */
	@Override
	public void start() {
	}

	/** 
	 * CloudAppScanner finish that will do nothing for cloud scanner finish.
	 */
	@Override
	public void finish() {		
	}

	/** 
	 * CloudAppScanner get scan data type method.
	 * @return 
	 *  	List<String> A string list of the scan data type
	 *  
	 */
	@Override
	public List<String> getTypes() {
		List<String> 	types = new ArrayList<String>();
		types.add(DataSourceType.APP.getValue());
		types.add(DataSourceType.FILE.getValue());
		types.add(DataSourceType.DATA.getValue());		
		return types;
	}

	/**
	 * Scan an item.
	 * 
	 * The item may be an installed package, an archive file or app data.
	 * 
	 * @param scanItem
	 *            , the item to scan.
	 */
	@Override
	public synchronized void scan(ScanItem scanItem) {
		String path = scanItem.getPath();
		AppInfo appInfo = null;
		AppScanner appScanner = new AppScanner(context);

		// Installed package
		if (scanItem instanceof InstalledAppItem) {
			appInfo = appScanner.getAppInfo(((InstalledAppItem) scanItem).getPackageName());
			synchronized (pendingItems) {
				// An item whose info or hash cannot be read completes at once, as failed.
				if (appInfo != null && !TextUtils.isEmpty(appInfo.getAppHash())) {
					// A second item with the same hash, arriving while the first is pending,
					// completes at once with no report and is not sent.
					if (!pendingItems.containsKey(appInfo.getAppHash())) {
						pendingApps.add(appInfo);
						pendingItems.put(appInfo.getAppHash(), scanItem);
					} else {//Duplicate item 
						if (null != listener) {
							listener.onComplete(this, scanItem, null, false);
						}
					}
				} else if (null != listener) {
					listener.onError(this, scanItem, "Cannot read the app of " + path);
					listener.onComplete(this, scanItem, null, false);
				}
			}
		} else if (path.endsWith(".apk")) {
			appInfo = appScanner.getArchiveAppInfo(path);
			synchronized (pendingItems) {
				if (appInfo != null && !TextUtils.isEmpty(appInfo.getAppHash())) {
					if (!pendingItems.containsKey(appInfo.getAppHash())) {
						pendingApps.add(appInfo);
						pendingItems.put(appInfo.getAppHash(), scanItem);
					} else {
						if (null != listener) {
							listener.onComplete(this, scanItem, null, false);
						}						
					}
				} else if (null != listener) {
					listener.onError(this, scanItem, "Cannot read the app of " + path);
					listener.onComplete(this, scanItem, null, false);
				}
			}

		} else if (scanItem instanceof ByteSource) {
			appInfo = appScanner.getDataAppInfo(scanItem.getData());
			synchronized (pendingItems) {
				if (appInfo != null && !TextUtils.isEmpty(appInfo.getAppHash())) {
					if (!pendingItems.containsKey(appInfo.getAppHash())) {
						pendingApps.add(appInfo);
						pendingItems.put(appInfo.getAppHash(), scanItem);
					} else {
						if (null != listener) {
							listener.onComplete(this, scanItem, null, false);
						}						
					}
				} else if (null != listener) {
					listener.onError(this, scanItem, "Cannot read the app of " + path);
					listener.onComplete(this, scanItem, null, false);
				}
			}			
		} else {//Other item type 
			if (null != listener) {
				listener.onError(this, scanItem, "I do not know how to scan " + scanItem.getUri());
				listener.onComplete(this, scanItem, null, false);
			}
		}
	}
	
	/** Flush cloud scan service */
	@Override
	public void flush() {
		// scan only queues work. Nothing reaches the cloud until flush is called.
		this.submitPending();
	}
	
	/**
	 * Attempts to abort the work immediately.
	 */
	@Override
	public void abort() {
		synchronized (workers) {
			for (ScanWorker w : workers) {
				// Shutdown clears the worker's callback, so results still in flight are not
				// delivered to the listener.
				w.shutdown();
			}
		}
	}

	/** CloudAppScanner get scan name */
	@Override
	public String getName() {
		return "Moible Cloud App Scanner";
	}

	/** CloudAppScanner get scanner Id */
	@Override
	public int getId() {
		return apiType;
	}

	/** CloudAppScanner get scanner version */
	@Override
	public int getOrder() {
		return apiVersion;
	}

	/** CloudAppScanner judge scanner type */
	@Override
	public boolean isReference() {
		return true;
	}

	/** CloudAppScanner judge if scanner  is running Asynchronously */
	@Override
	public boolean isAsync() {
		return false;
	}

	/** CloudAppScanner get the timeout value */
	@Override
	public int getLimit() {
		// This is timeoutSeconds (60 by default), which is separate from timeoutMillis, the
		// connect timeout handed to each worker.
		return timeoutSeconds;
	}
	
	/**
	 * Set the callback for this object.
	 * 
	 * @param callback
	 *            the object to call back.
	 */
	@Override
	public void setCallback(Scanner.ScanCallback callback) {
		this.listener = callback;
	}

	/**
	 * Set the timeout for this object.
	 *
	 * @param timeoutMillis
	 */
	public void setTimeout(long timeoutMillis) {
		// This only affects workers created by later flushes; a running worker keeps its value.
		this.timeoutMillis = timeoutMillis;
	}
}
