package com.zenrivio;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.Profile;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.engine.ScanResult;
import com.zenrivio.engine.android.MCSEngine;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/*
 * Pool of scan threads, each running its own MCS engine.
 *
 * Urgent items and commands are served before deferred items.
 */
public final class ScanEnginePool {
	private static final String LOG_TAG = "McsScanEngine";

	/* Engine package level enums */
	public static enum ThreadMode {
		MIN,		// Thread count to lowest (1 thread)
		CONSERV,	// Thread count to 1/4 max (at least 1), to reduce resource load
		COOP,		// Thread count to 1/2 max (at least 1), good for using normally
		MAX			// Thread count to max
	}
	/* Engine package level interfaces */
	public interface ScanCommand {
		/* Called in the scanner thread before execute */
		void prepare();
		/* Execute some actions on engine in the scanner thread */
		void execute(MCSEngine engine) throws EngineException;
		/* Notification when command has completed  (can be installed or failed) */
		void complete(boolean installed);
		/* Command executed successfully and scanner should refresh version */
		boolean isRefreshRequired();
		/* For logging purposes */
		String describe();
	}

	/*
	 * Interface for notify scan listener for scan input (ScanItem) and result
	 * (ScanResult)
	 */
	public interface ScanListener {
		void onScanning(ScanItem input, String subitemName, long subitemCount);
		void onScanned(ScanItem input, ScanResult output);
	}

	/* Implementation of thread used for scanning tasks */
	class ScanThread extends Thread {

		/* Local members */
		private final AtomicBoolean alive = new AtomicBoolean(true);
		private final AtomicBoolean scanEnabled = new AtomicBoolean(true);
		private final AtomicBoolean abortFlag = new AtomicBoolean(false);
		private MCSEngine engine = null;
		private ScanItem currentTask = null;
		private final List<Infection> detections = new LinkedList<Infection>();
		private MCSVersion version = null;

		/* Statistics */
		private int itemCount = 0;
		private long scanTimeMs = 0;
		private long notifyTimeMs = 0;
		private long scanNotifyTimeMs = 0;

		/* Callback */
		private final ScanCallback callback = new ScanCallback();

		public ScanThread(int number) {
			super("MCS Scan Thread " + number);

			// Store the thread number
			this.index = number;
		}

		public void requestStop() {
			if (alive.get()) {
				LogHub.debug(getName(), "I will go away soon!");
			}

			alive.set(false);
		}

		public void keepAlive() {
			if (!alive.get()) {
				LogHub.debug(getName(), "But instead I stayed!");
			}

			alive.set(true);
		}

		/**
		 * Runs under the pool lock because every thread uses the same temporary file path in the
		 * app data directory, so only one engine at a time may copy and apply it. The finally
		 * block removes the file even when the copy or update fails.
		 */
		private void initDatabase() {
			synchronized (ScanEnginePool.this) {
				String dataDir = appContext.getApplicationInfo().dataDir + "/";
				String fileName = "initDru.tmp";
				String filePath = dataDir + fileName;

				try {
					this.version = engine.getVersion();
					if (LogHub.isLoggable(LOG_TAG, Log.INFO)) {
						LogHub.debug(getName(), "Loader ver" +
								this.version.getLdrVer() + ", MCS ver:" +
								this.version.getMCSVer() + ", Eng ver:" +
								this.version.getMCSVer() + ", SDB version: " +
								this.version.getSDBVer());
					}

					// An SDB version of "0" is taken to mean no signature database is installed
					// yet, so the bundled asset is copied and applied once through scanUpdate.
					if (this.version.getSDBVer().equals("0")) {
						LogHub.debug(getName(), "Install initial sdb.");

						FileUtils.copyAsset(appContext, dataDir, "initDru.tmp", "vsm_init_dru.dat");

						ConfigAtom[] optDRU = new ConfigAtom[1];
						optDRU[0] = new ConfigAtom(9, filePath);
						this.engine.scanUpdate(optDRU, null);
					}
				}
				catch (Exception e) {
					LogHub.info(getName(), "Error initializing SDB", e);
				}
				finally {
					FileUtils.deleteFile(filePath);
				}
			}
		}

		@Override
		public void run() {
			// A thread numbered above activeThreadLimit is an overload thread. It waits 100 ms and
			// quits, freeing its slot, if the pending-work flag was cleared meanwhile by another
			// thread's loop or by a deferred scan yielding.
			if (index > activeThreadLimit && overloadEnabled) {
				try {Thread.sleep(100);}
				catch (InterruptedException e) {}

				// Another thread may already have taken the pending work
				if (!hasPendingWork.get()) {
					synchronized (threads) {
						threads.remove(index);
					}

					LogHub.info(getName(), "Overload thread canceled, item already picked up.");
					return;
				}
			}

			LogHub.debug(getName(), "Thread started");

			/* Try to create the scan engine */
			try {
				engine = new MCSEngine(appContext.getApplicationContext(), configAtoms);
				LeakTracer.track(engine, LOG_TAG);
				initDatabase();
			}
			catch (EngineException ex) {
				alive.set(false);
				LogHub.error(getName(), "Error creating MCS engine",
						ex);
				// Without an engine no queued command can run: each completes as failed, so its
				// waiter is released.
				for (ScanCommand command; null != (command = commandQueue.poll());) {
					command.complete(false);
				}
			}

			/* Continue scanning until we are no longer alive or cant continue */
			while (alive.get()) {
				// Check if MCS is restored after update
				if (null != mcsVersion) {
					String installedVeriosn = null;

					try {
						this.version = this.engine.getVersion();
						installedVeriosn = new StringBuilder(version.getMCSVer()).append(".")
								.append(version.getXLMVer()).append(".")
								.append(version.getSDBVer()).toString();
					}
					catch (Exception e) {
						alive.set(false);
						break;
					}

					// Version mismatch, restoring engine (happens after update)
					if (!getVersion().equals(installedVeriosn)) {
						LogHub.debug(getName(), "Recreating MCS Engine");
						try {
							engine.close();
							engine = new MCSEngine(configAtoms);
							LeakTracer.track(engine, LOG_TAG);
						}
						catch (Exception e) {
							alive.set(false);
							break;
						}
					}
				}

				// First check for high-priority jobs
				hasPendingWork.set(false);
				detections.clear();

				// Work order per loop: urgent items, then commands, then deferred items, then
				// delta records, then idle.
				currentTask = urgentQueue.poll();
				if (null != currentTask) {
					// While an urgent item runs, scanEnabled is false, so reportScanning neither
					// hands the item back nor honours abortFlag.
					scanEnabled.set(false);
					if (LogHub.isLoggable(LOG_TAG, Log.INFO)) {
						LogHub.debug(getName(), currentTask.getDescription() + " : urgency=" + Integer.toString(currentTask.getUrgency()));
					}

					scanTask(currentTask);
					scanEnabled.set(true);
				}
				else {
					// Then execute waiting commands
					ScanCommand command = commandQueue.poll();
					if (null != command) {
						runCommand(command);
					}
					else {
						// Then low-priority jobs
						if (index <= activeThreadLimit) {
							currentTask = deferredQueue.poll();
							if (null != currentTask) {
								abortFlag.set(false);
								scanTask(currentTask);
								// Skips the idle wait so the next deferred item is taken at once.
								continue;
							}
						}

						//check delta queue
						DeltaScanManager deltaManager = DeltaScanManager.getInstance(appContext);
						if (!deltaManager.isQueueEmpty()) {
							deltaManager.runNext();
							LogHub.verbose(LOG_TAG, "saved a scanned app");
							continue;
						}

						// Attempt to rebuild thread configuration when standing idle
						scheduleThreads();

						// Either pause or destroy ourself
						if (index <= activeThreadLimit) {
							int count = overloadWaitMillis / 50;
							for (int i = 0; i < count; ++i) {
								try {Thread.sleep(50);}
								catch (InterruptedException e) {}

								if (alive.get())
									break;
							}
						}
					}
				}
			}

			// Engine closing
			synchronized (threads) {
				// The slot must still hold this thread here. Overload threads that cancel early
				// remove their slot and return before reaching this point.
				if (threads.get(index) == null) {
					throw new IllegalStateException("Too many overload threads created!");
				}

				threads.remove(index);
			}

			try {engine.close();}
			catch (Exception ex) { }

			// Pending delta records are saved before the thread ends, so finished app scans are
			// not lost.
			DeltaScanManager deltaManager = DeltaScanManager.getInstance(appContext);
			while (!deltaManager.isQueueEmpty()) {
				deltaManager.runNext();
				LogHub.verbose(LOG_TAG, "saved a scanned app (redressement)");
			}

			LogHub.debug(getName(), "Thread terminated");
		}

		/**
		 * Errors from prepare or execute are swallowed and reported only as complete(false).
		 * complete is always called exactly once, which refreshVersion relies on to wake its
		 * waiter.
		 */
		private void runCommand(ScanCommand command) {
			if (LogHub.isLoggable(LOG_TAG, Log.INFO)) {
				LogHub.debug(getName(), "command : " + command.describe());
			}

			boolean success = false;
			try {
				command.prepare();
				command.execute(engine);
				success = true;
			}
			catch (Exception ex) {
				;
			}

			try {
				if (command.isRefreshRequired()) {
					// A refreshed version also drops all delta records, so apps scanned with the
					// old data get scanned again. The other threads see the mismatch at the top of
					// their loop and rebuild their engines.
					mcsVersion = engine.getVersion();
					clearScanRecords();
				}
			}
			catch (Exception ex) {
				;
			}

			command.complete(success);
		}

		/**
		 * The record key combines package, APK size, modification time and the version string,
		 * e.g. "1.2.3" for MCS 1, XLM 2, SDB 3, so any change to one of them forces a rescan.
		 * Returns null when the item has no URI.
		 */
		private DeltaScanTask buildDeltaRecord(InstalledAppItem item) {
			DeltaScanTask record = null;

			String apkPath = item.getUri();
			if (apkPath != null) {
				File f = new File(apkPath);
				StringBuilder sb = new StringBuilder(version.getMCSVer());

				sb.append(".")
					.append(version.getXLMVer()).append(".")
					.append(version.getSDBVer());

				record = new DeltaScanTask(
					item.getPackageName(),
					f.length(),
					f.lastModified(),
					sb.toString());
			}

			return record;
		}

		/* Executes a specific scan task */
		private void scanTask(ScanItem task) {
			LogHub.debug(getName(), "Scanning " + task.getDescription());

			ScanResult clean = null;

			// This task has not yet expired
			if (task.isValid()) {
				long start, consumed;
				start = System.currentTimeMillis();

				@SuppressWarnings("unchecked")
				ConfigAtom[] configAtoms = (ConfigAtom[])task.getAttribute(
					"McsScanEngine.ConfigAtoms");

				// Is this a byte scan data item?
				if (task.getKind() == ScanItem.Kind.DATA) {
					clean = scanData(task.getData(), configAtoms);
				}
				// is this a file item ?
				else if (task.getKind() == ScanItem.Kind.URI) {
					// for smart (delta) app scanning
					if (task instanceof InstalledAppItem) {
						DeltaScanManager deltaManager =
								DeltaScanManager.getInstance(appContext);
						DeltaScanTask record =
								buildDeltaRecord((InstalledAppItem)task);

						//check app is previously scanned or not.
						if (deltaManager.canRun(record)) {
							//skip scanning (delta scan)
							task.setAttribute("DeltaAppScan.IsDeltaScan", true);

							//report the previously recorded result
							clean = new ScanResult(record.infections, null);

							// Notify scanning
							notifyScanning(task, task.getUri(), record.subitems);

							if (LogHub.isLoggable(LOG_TAG, Log.DEBUG)) {
								LogHub.verbose(LOG_TAG, "app already scanned. pkg:"
									+ record.packageName + "  subitems:" + record.subitems);
							}
						}
						else {
							// for new app
							callback.resetCount();

							clean = scanPackage(task.getPackageName(), configAtoms);

							if (record != null) {
								//record scan result
								if (null == clean) {
									record.infections = null;
								}
								else {
									record.infections = clean.getInfections();
								}

								record.subitems = callback.getCount();

								/* queue for saving */
								// A scan that yielded to other work was queued again and is not complete.
								if (task.isValid() && !deferredQueue.contains(task)
										&& (!scanEnabled.get() || !abortFlag.get())) {
									deltaManager.enqueue(record);

									if (LogHub.isLoggable(LOG_TAG, Log.DEBUG)) {
										LogHub.verbose(LOG_TAG, "queue scanned. pkg:"
											+ record.packageName + "  subitems:" + record.subitems);
									}
								}
							}
						}
					}
					else {
						clean = scanFile(task.getUri(), configAtoms);
					}
				}
				// Not supported kind
				else if (LogHub.isLoggable(LOG_TAG, Log.ERROR)) {
					LogHub.error(getName(), task.getDescription() + " : Object Type not supported.");
				}

				// This total includes time spent in scanning notifications; logStats subtracts
				// scanNotifyTimeMs from it.
				consumed = System.currentTimeMillis() - start;
				scanTimeMs += consumed;
				++itemCount;
			}
			// Otherwise indicate it was skipped
			else if (LogHub.isLoggable(LOG_TAG, Log.INFO)) {
				LogHub.debug(getName(), task.getDescription() + " expired and ignored");
			}

			// Should we notify the scan finished ?
			if (!deferredQueue.contains(task)) {
				long start, consumed;
				start = System.currentTimeMillis();

				// Notify scan finished
				notifyScanned(task, clean);

				consumed = System.currentTimeMillis() - start;
				notifyTimeMs += consumed;
			}
		}

		/*
		 * Scans the provided byte stream and returns the filtered result
		 */
		private ScanResult scanData(byte[] data, ConfigAtom[] configAtoms) {
			// Null data gives a null result. An EngineException is treated as a self-requested
			// abort and returns the detections collected so far. Any other exception leaves infs
			// null, so the result is null.
			Infection[] infs = null;
			Profile[] res = null;

			if (data == null) {
				LogHub.error(getName(), "Invalid scan data");
				return null;
			}

			try {
				// Create regular scan options
				ScanOptions options = new ScanOptions(1);

				// Start regular scan on the data
				ScanResult result =
					engine.scanData(data, configAtoms, callback, options);

				// Return any infection we found
				infs = result.getInfections();
				res = result.getProfiles();
			}
			// An exception means we stopped scanning ourself
			catch (EngineException ex) {
				infs = detections.toArray(new Infection[detections.size()]);
				res = null;
			}
			catch (Exception ex) {
				LogHub.error(getName(), "Got exception while scanning data ", ex);
			}

			// Filter results
			return filterResult(infs, res);
		}

		private ScanResult scanPackage(String packageName, ConfigAtom[] configAtoms) {
			Infection[] infs = null;
			Profile[] res = null;

			if (packageName == null) {
				LogHub.error(getName(), "Invalid scan package");
				return null;
			}

			try {
				// Create regular scan options
				ScanOptions options = new ScanOptions(1);

				// Start regular scan on the package
				ScanResult result =
					engine.scanPackage(packageName, configAtoms, callback, options);

				// Return any infection we found
				infs = result.getInfections();
				res = result.getProfiles();
			}
			// An exception means we stopped scanning ourself
			catch (EngineException ex) {
				infs = detections.toArray(new Infection[detections.size()]);
				res = null;
			}
			catch (Exception ex) {
				if (LogHub.isLoggable(LOG_TAG, Log.ERROR)) {
					LogHub.error(getName(), "Got exception while scanning package " + packageName, ex);
				}
			}

			// Filter results
			return filterResult(infs, res);
		}

		/*
		 * Scans the provided file and returns the filtered result
		 */
		private ScanResult scanFile(String path, ConfigAtom[] configAtoms) {
			Infection[] infs = null;
			Profile[] res = null;

			if (path == null) {
				LogHub.error(getName(), "Invalid scan file");
				return null;
			}

			try {
				// Create regular scan options
				ScanOptions options = new ScanOptions(1);

				// Start regular scan on the file
				ScanResult result =
					engine.scanFile(path, configAtoms, callback, options);

				// Return any infection we found on the file
				infs = result.getInfections();
				res = result.getProfiles();
			}
			// An exception means we stopped scanning ourself
			catch (EngineException ex) {
				infs = detections.toArray(new Infection[detections.size()]);
				res = null;
			}
			catch (Exception ex) {
				if (LogHub.isLoggable(LOG_TAG, Log.ERROR)) {
					LogHub.error(getName(), "Got exception while scanning file " + path, ex);
				}
			}

			// Filter results
			return filterResult(infs, res);
		}

		/* Drops infections of type 9 from the result */
		private final ScanResult filterResult(Infection[] infs,
				Profile[] res) {
			// A null result means no infections, including the case where every infection is
			// filtered out.
			if (null == infs || 0 == infs.length) {
				return null;
			}

			List<Infection> list = new ArrayList<Infection>(infs.length);

			for (Infection inf : infs) {
				if (inf.getType() != 9) {
					list.add(inf);
				}
				else if (LogHub.isLoggable(LOG_TAG, Log.DEBUG)) {
					LogHub.verbose(LOG_TAG,
						"Trimed Infection{ path = " + inf.getPath() +
						", name = " + inf.getName() +
						", variant = " + inf.getVariant() +
						", type = " + inf.getType() +
						", purpos = " + inf.getPurpose() +
						" }");
				}
			}

			// The original array is kept when nothing was dropped.
			if (list.size() == infs.length) {
				// all good
			}
			else if (list.isEmpty()) {
				infs = null;
			}
			else {
				infs = list.toArray(new Infection[list.size()]);
			}

			return (new ScanResult(infs, res));
		}

		class ScanCallback implements MCSEngineBase.ScanCB {
			// the scan count incremented in reportScanning() for every
			// object it reports
			private long subitemCount = 0;

			/* Returns 0 to continue scanning, non-zero to abort */
			@Override
			public int reportDetected(Infection detection) {
				// The detection is kept before a possible abort, so a partial result still
				// includes it.
				detections.add(detection);

				// Abort on a detection without the threat purpose flag,
				// unless the item continues on detection
				if ((detection.getPurpose() & 1) == 0 &&
						detection.getType() != 9 &&
						!currentTask.continuesOnDetection()) {
					return -1;
				}

				return 0;
			}

			/* Returns 0 to continue scanning, non-zero to abort */
			@Override
			public int reportScanning(String object) {
				// Time spent notifying is tracked apart so that logStats can exclude it from scan
				// time.
				long token;
				token = System.currentTimeMillis();
				// notify client the current object scan progress
				notifyScanning(currentTask, object, 1l);
				token = System.currentTimeMillis() - token;
				scanNotifyTimeMs += token;

				// update the scan count for this app
				subitemCount ++;

				// the item expired, abort
				if (!currentTask.isValid()) {
					if (LogHub.isLoggable(LOG_TAG, Log.INFO)) {
						LogHub.debug(getName(), currentTask.getDescription() + " expired and canceled");
					}
					return -1;
				}
				//check scan thread should be abort or not.
				else if (overloadEnabled && scanEnabled.get() && hasPendingWork.get()) {
					// Queue the item again to continue it later
					hasPendingWork.set(false);
					deferredQueue.add(currentTask);

					if (LogHub.isLoggable(LOG_TAG, Log.WARN)) {
						LogHub.info(getName(), currentTask.getDescription() + " rebuilt");
					}
					return -1;
				}
				// abort requested
				else if (scanEnabled.get() && abortFlag.get()) {
					return -1;
				}

				return 0;
			}

			/* Always continues */
			@Override
			public int reportSWI(MCSEngineBase.SwiCtx swiCtx, int value) {
				return 0;
			}

			/* Not used in this implementation */
			@Override
			public void reportCleanData(byte[] cleanData) {}

			/* set count to 0 */
			public void resetCount() {
				subitemCount = 0;
			}

			/* get the count of subitems being scanned */
			public long getCount() {
				return subitemCount;
			}
		}

		public void logStats() {
			if (LogHub.isLoggable(LOG_TAG, Log.WARN)) {
				LogHub.info(getName(), "Items scanned: " + Integer.toString(itemCount));
				LogHub.info(getName(), "Time spent in scan: " + String.format("%.2f", ((float)(scanTimeMs - scanNotifyTimeMs) / 1000.0f)) + "s");
				LogHub.info(getName(), "Time spent in finish notification: " + String.format("%.2f", notifyTimeMs / 1000.0f) + "s");
				LogHub.info(getName(), "Time spent in scanning notification: " + String.format("%.2f", scanNotifyTimeMs / 1000.0f) + "s");
			}
		}

		@Override
		public void finalize() {
			this.logStats();
			LogHub.info(getName(), "garbage collected");
		}

		private final int index;
	}

	/**
	 *  Expose a way to flush all scanned app records and make apps scan again
	 *  for delta scan enabled clients
	 */
	public void clearScanRecords() {
		// remove all records from delta scan
		DeltaScanManager deltaManager = DeltaScanManager.getInstance(appContext);
		deltaManager.clear();
		LogHub.verbose(LOG_TAG, "clear scanned app records.");
	}

	/* Engine members */
	private final ConcurrentLinkedQueue<ScanCommand> commandQueue =
			new ConcurrentLinkedQueue<ScanCommand>();
	/**
	 * Higher urgency is polled first, e.g. with urgencies 5 and 2, compare(2, 5) gives 5 - 2 = 3 >
	 * 0, so 5 comes out before 2.
	 */
	private final PriorityBlockingQueue<ScanItem> urgentQueue =
			new PriorityBlockingQueue<ScanItem>(20,
					new Comparator<ScanItem>() {
							private int compareItems(ScanItem o1, ScanItem o2) {
								return o2.getUrgency() - o1.getUrgency();
							}

							@Override
							public int compare(ScanItem o1, ScanItem o2) {
								return compareItems(o1, o2);
							}
					 });
	private final ConcurrentLinkedQueue<ScanItem> deferredQueue =
			new ConcurrentLinkedQueue<ScanItem>();
	private final ItemCollection<ScanListener> listeners =
			new SortedUniqueList<ScanListener>();
	private final int maxThreads;
	/**
	 * Keyed by thread number from 1 to maxThreads; access it only while holding a lock on it.
	 */
	private final SparseArray<ScanThread> threads;
	private int activeThreadLimit = 1;
	private int defaultPriority = Thread.NORM_PRIORITY;
	private ThreadMode mode = ThreadMode.COOP;
	/**
	 * More queued items than this lets all activeThreadLimit threads run; otherwise one thread
	 * suffices.
	 */
	private int overloadThreshold = 20;
	private int overloadWaitMillis = 5000;
	private boolean overloadEnabled = true;
	private final AtomicBoolean hasPendingWork = new AtomicBoolean(false);

	private MCSVersion mcsVersion = null;

	/* Static members */
	private static ScanEnginePool instance = null;
	private static ConfigAtom[] configAtoms = null;
	private static Context appContext = null;

	/* Engine implementation */
	private ScanEnginePool() {
		/* Give the maximum number of threads, plus one for overloading */
		this.maxThreads = ScanEnginePool.countCpus() + 1;
		this.threads = new SparseArray<ScanThread>(this.maxThreads);

		/* let's start with co-operative mode */
		this.setMode(ThreadMode.COOP);
		// Blocks the constructor, and getInstance's class lock, until a scan thread has read the
		// engine version.
		this.refreshVersion();
	}

	/*
	 * Set number of threads to calculated limit based on one of the four
	 * ThreadMode settings (MIN, CONSERV, COOP, MAX)
	 */
	public void setMode(ThreadMode mode) {
		// Example with 8 cores (maxThreads 9): CONSERV 2, COOP 4, MAX 8. The new limit only takes
		// effect at the next scheduleThreads call.
		int limit = 1;
		this.mode = mode;

		switch (mode) {
		case MIN:
			limit = 1;
			break;
		case CONSERV:
			limit = this.maxThreads / 4; /* One quarter max thread */
			break;
		case COOP:
			limit = this.maxThreads / 2; /* Half of max thread */
			break;
		case MAX:
			limit = this.maxThreads - 1; /* One less than max */
			break;
		}

		// Sanitize for minimum of 1
		if (limit < 1)
			limit = 1;

		this.activeThreadLimit = limit;
	}

	/* Executes some action on scan engine in a scanner thread */
	public synchronized void submitCommand(ScanCommand command) {
		// Setting hasPendingWork makes a running deferred scan yield and lets an overload thread
		// start.
		this.commandQueue.add(command);

		// Attempt to schedule a command thread right now
		if (overloadEnabled)
			hasPendingWork.set(true);
		scheduleThreads();
	}

	/**
	 * Add an item to the scan queue, such as a URI.
	 *
	 * @param task
	 *            The scan item to add to the queue
	 */
	public synchronized void submitTask(ScanItem task) {
		// Only urgency above 0 is urgent. Zero or negative urgency goes to the deferred queue and
		// never sets hasPendingWork.
		if (task.getUrgency() > 0) {
			// Insert into appropriate queue (urgent)
			urgentQueue.add(task);

			if (overloadEnabled)
				hasPendingWork.set(true);
		}
		else {
			// Insert into appropriate queue (deferred)
			deferredQueue.add(task);
		}

		// Attempt to scheduled a thread right now
		scheduleThreads();
	}

	/* Checks state and resizes threads if required */
	private synchronized void scheduleThreads() {
		// Get current active thread count
		int current = countRunningThreads();
		int needed = 0;

		// If there are more than 20 tasks, switch to active mode
		int count = deferredQueue.size() + urgentQueue.size() + commandQueue.size();
		if (count > overloadThreshold)
			needed = this.activeThreadLimit;
		// Only one item we switch to minimal threading
		else if (count > 0)
			needed = 1;

		// don't decrease thread size when we have jobs to do
		if (needed > 0 && needed < current) {
			needed = current;
			if (needed > activeThreadLimit)
				needed = activeThreadLimit;
		}

		// Since one thread might already have picked its work
		if ((urgentQueue.size() + commandQueue.size()) > 0 &&
				deferredQueue.size() > 0 && current > 0) {
			++needed;
			LogHub.debug(LOG_TAG, "Overload thread will start.");
		}

		// Expand / shrink collection of due
		this.resizeThreads(needed);
	}

	/* Counts number of currently running threads */
	private synchronized int countRunningThreads() {
		synchronized (threads) {
			int count = 0;
			for (int i = 1; i <= maxThreads; ++i) {
				if (null != threads.get(i))
					++count;
			}

			return count;
		}
	}

	/* Resizes the number of thread sin the collection */
	private synchronized void resizeThreads(int count) {
		// Check range of threads
		if (count < 0 || count > maxThreads)
			return;

		// Change number of threads
		synchronized (threads) {
			for (int i = 1; i <= maxThreads; ++i) {
				// Current thread
				ScanThread t = threads.get(i);

				// Do we want this thread active?
				if (i <= count) {
					// Check if we need to start it
					if (null == t) {
						// Create new thread
						t = new ScanThread(i);
						t.start();
						// The slot is filled while holding the threads lock, which an exiting
						// thread also needs, so a thread cannot remove its slot before it is
						// stored.
						threads.put(i, t);
					}
					else
						// Just enables it
						t.keepAlive();

					// Default priority
					int newPriority = defaultPriority;
					// While urgent items wait, every active thread runs at NORM_PRIORITY + 2, i.e.
					// 7.
					if (urgentQueue.size() > 0)
						newPriority = Thread.NORM_PRIORITY + 2;

					// Adjust thread priority as needed
					if (newPriority != t.getPriority()) {
						t.setPriority(newPriority);

						if (LogHub.isLoggable(LOG_TAG, Log.INFO)) {
							LogHub.debug(LOG_TAG,
								"Changed thread priority for [" + t.getName() +
								"] to " + newPriority);
						}
					}

				// If not then stop it
				}
				else if (null != t) {
					// Only flags the thread; it exits after finishing its current pass.
					t.requestStop();
				}
			}
		}
	}

	/* Notify all scan listener in threadsafe way */
	private void notifyScanning(ScanItem input, String output,
		long subitemCount) {
		// Notification to individual listener registered to task
		@SuppressWarnings("unchecked")
		ScanListener l = (ScanListener) input
				.getAttribute("McsScanEngine.ScanCB");

		// The listener attached to the item is called before the global ones. The global list is
		// iterated over a snapshot, so listeners can change during the call.
		if (null != l) {
			l.onScanning(input, output, subitemCount);
		}

		// Notification to global listeners outside of queue
		for (ScanListener listener : listeners.snapshot()) {
			listener.onScanning(input, output, subitemCount);
		}
	}

	private void notifyScanned(ScanItem input,
			ScanResult output) {
		// Notification to individual listener registered to task
		@SuppressWarnings("unchecked")
		ScanListener l = (ScanListener) input
				.getAttribute("McsScanEngine.ScanCB");

		if (null != l) {
			l.onScanned(input, output);
		}

		// Notification to global listeners outside of queue
		for (ScanListener listener : listeners.snapshot()) {
			listener.onScanned(input, output);
		}
	}

	/*
	 * Sends refresh MCS version to the command queue and waits for it.
	 * This needs to be executed at init time
	 */
	private void refreshVersion() {
		// Returns once complete has run, whether or not execute succeeded. On failure mcsVersion
		// stays null and the version getters return empty strings.
		final Object lock = new Object();
		final boolean[] completed = { false };

		this.submitCommand(new ScanCommand() {
			@Override
			public void prepare() {}

			@Override
			public void execute(MCSEngine engine) throws EngineException {
				mcsVersion = engine.getVersion();
			}

			@Override
			public void complete(boolean installed) {
				if (!installed)
					LogHub.error(LOG_TAG, "Failed to get MCS Version");

				synchronized (lock) {
					completed[0] = true;
					lock.notify();
				}
			}

			@Override
			public boolean isRefreshRequired() {
				return false;
			}

			@Override
			public String describe() {
				return "Refresh MCS Version";
			}
		});

		// Wait until the command has completed, even if it did so before this wait began
		synchronized (lock) {
			while (!completed[0]) {
				try {lock.wait();}
				catch (InterruptedException ex) {}
			}
		}
	}

	/* Returns MCS version as a string (x.x.x) */
	public String getVersion() {
		String result = "";

		if (null != mcsVersion && mcsVersion.getMCSVer() != null &&
				mcsVersion.getXLMVer() != null &&
				mcsVersion.getSDBVer() != null) {
			result = new StringBuilder().
					append(mcsVersion.getMCSVer()).append(".").
					append(mcsVersion.getXLMVer()).append(".").
					append(mcsVersion.getSDBVer()).toString();
		}

		return result;
	}

	public String getMcsVersion() {
		String result = "";

		if (null != mcsVersion && mcsVersion.getMCSVer() != null) {
			result = mcsVersion.getMCSVer();
		}

		return result;
	}

	public String getDataVersion() {
		String result = "";

		if (null != mcsVersion && mcsVersion.getXLMVer() != null &&
				mcsVersion.getSDBVer() != null) {
			result = new StringBuilder().append(mcsVersion.getXLMVer())
					.append(".").append(mcsVersion.getSDBVer()).toString();
		}

		return result;
	}

	@Override
	public void finalize() {
		LogHub.info(LOG_TAG, "garbage collected");
	}

	/**
	 * Initialize environment for McsScanEngine
	 *
	 * @param context
	 *            The context to init the environment with
	 */
	public static void init(Context context, ConfigAtom[] optiosn) {
		FileUtils.makeDirs(McsPaths.getMcsDirectory(context));

		// Settings are stored only when both arguments are non-null; otherwise getInstance keeps
		// throwing.
		if (context != null && optiosn != null) {
			synchronized (ScanEnginePool.class) {
				appContext = context.getApplicationContext();
				configAtoms = optiosn;
			}
		}
	}

	/**
	 * Only engines created afterwards use the new atoms, including engines rebuilt after a version
	 * change; running engines keep their own.
	 */
	public static void setConfigAtoms(ConfigAtom[] optiosn) {
		synchronized(ScanEnginePool.class) {
			configAtoms = optiosn;
		}
	}

	/**
	 * Returns the unique instance of McsScanEngine
	 *
	 * @return the shared ScanEnginePool instance
	 * @throws IllegalStateException
	 *             if the environment has NOT been initialized previously
	 */
	synchronized public static ScanEnginePool getInstance() {
		// Requires a prior init with a non-null context and config atoms.
		if (null == instance) {
			if (configAtoms != null && appContext != null) {
				instance = new ScanEnginePool();
			}
			else {
				throw new IllegalStateException("Call initEnv first");
			}
		}

		return instance;
	}

	/**
	 * Returns the number of CPU cores in the system.  This includes
	 * dual-cores.
	 *
	 * @return The number of cores
	 */
	public static int countCpus() {
		// For API 17+, use runtime
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Before API 17 the cpuN entries in sysfs are counted. If none match, 0 is returned
			// and maxThreads becomes 1. An unreadable directory ends in the catch and gives 1.
			return Runtime.getRuntime().availableProcessors();
		}

		// Otherwise fallback option
		else
		{
			try {
				// Get directory containing CPU info
				File dir = new File("/sys/devices/system/cpu/");

				// Filter to only list the devices we care about
				File[] files = dir.listFiles(new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
							return true;
						}
						return false;
					}

				});

				// Return the number of cores (virtual CPU devices)
				return files.length;
			}
			catch (Exception ex) {
				 // If we can't count this, we're probably stuck on single
				 // core anyway.
				return 1;
			}
		}
	}

}
