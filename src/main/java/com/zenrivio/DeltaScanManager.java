/*
 * Keeps one process-wide queue of DeltaScanTask objects alongside the AppScanDatabase records. A
 * settings flag read once at construction can turn the feature off, which makes enqueue a no-op
 * and canRun false. Callers add tasks, check canRun against stored info, and drain the queue with
 * runNext.
 */
package com.zenrivio;

import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DeltaScanManager {
	private static DeltaScanManager instance = null;
	
	private final Context appContext;
	private final AppScanDatabase deltaStore;
	private final ConcurrentLinkedQueue<DeltaScanTask> pendingQueue = new ConcurrentLinkedQueue<DeltaScanTask>();
	private final boolean enabled;
	
	private DeltaScanManager(Context context) {
		appContext = context.getApplicationContext();
		deltaStore = AppScanDatabase.getInstance(appContext);
		
		AttributesManagerDelegate deltaScanConfig = new AttributesManagerDelegate(appContext);
		SettingsReader prop = deltaScanConfig.lookup("com.zenrivio.vsm");
		enabled = prop.getBoolean("enable_deltascan", true);
	}

	/**
	 * The first call with a non-null context creates the instance; later contexts are ignored, and
	 * a null one before that returns null.
	 */
	public synchronized static DeltaScanManager getInstance(Context context) {
		if ((instance == null) && (context != null))
			instance = new DeltaScanManager(context);
		return instance;
	}
	
	public void enqueue(DeltaScanTask taskIn) {
		if (enabled && (taskIn != null)) {
			pendingQueue.add(taskIn);
		}
	}
	
	public boolean canRun(DeltaScanTask taskIn) {
		return (enabled && deltaStore.fetchAppInfo(taskIn));
	}
	
	public boolean isQueueEmpty() {
		return pendingQueue.isEmpty();
	}
	
	public void runNext() {
		DeltaScanTask nextTask = pendingQueue.poll();
		deltaStore.addAppInfo(nextTask);
	}
	
	public void clear() {
		pendingQueue.clear();
		deltaStore.clearRecords();
	}
}
