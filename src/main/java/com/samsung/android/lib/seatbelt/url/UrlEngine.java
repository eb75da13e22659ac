/*
 * Runs URL reputation lookups on a background thread and reports through a UrlCheckCallback. check
 * starts one CheckThread only while the engine is idle and marks it checking. The thread looks up
 * all URLs in a single call, then reports cancellation, an error or each result, and finishCheck
 * sends onCompleted and returns the engine to idle. cancelCheck only sets a shared flag that the
 * thread reads after the lookup returns. open should come first, since the thread passes the
 * stored context to the lookup service. Updates always throw.
 */
package com.samsung.android.lib.seatbelt.url;

import android.content.Context;

import com.zenrivio.UrlLookup;
import com.zenrivio.UrlReputation;
import com.zenrivio.UrlReputationService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UrlEngine {
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_CHECKING = 1;
	public static final int STATUS_UPDATING = 2;
	
	public void open(Context context) {
		this.context = context.getApplicationContext();
	}
	
	public void close() {}
	
	public void check(String url, UrlCheckCallback callback) throws UrlCheckException {
		check(new String[]{url}, callback);
	}
	
	public void check(String[] urls, UrlCheckCallback callback) throws UrlCheckException {
		// A check requested while another is running throws UrlCheckException with error code 0.
		if(this.status != STATUS_IDLE) throw new UrlCheckException();
		synchronized(lock) {
			// Clears a cancel flag left from an earlier check before the new thread can read it.
			cancelled.set(false);
			this.callback = callback;
			checkThread = new CheckThread(urls);
			checkThread.start();
			status = STATUS_CHECKING;
		}
	}
	
	public void cancelCheck() throws UrlCheckException {
		// Only a running check can be cancelled; an idle engine throws.
		if(this.status != STATUS_CHECKING) throw new UrlCheckException();
		stopCheck();
	}
	
	public void update(UrlEngineUpdateCallback callback) throws UrlEngineUpdateException {
		throw new UrlEngineUpdateException("update not supported", 0);
	}
	
	public void cancelUpdate() throws UrlEngineUpdateException {
		throw new UrlEngineUpdateException("update not supported", 0);
	}
	
	public UrlEngineInfo getInfo() {
		return info;
	}
	
	public int getStatus() {
		return status;
	}
	
	public int getProgress() {
		return 0;
	}
	
	/**
	 * The check thread then reports onCanceled instead of its results.
	 */
	private void stopCheck() {
		cancelled.set(true);
	}
	
	private void finishCheck() {
		synchronized(lock) {
			// onCompleted is sent even after a cancel or an error, so it is the last call the
			// callback gets in every check.
			try {
				callback.onCompleted();
			} catch(Exception ignored) {}
			// Resetting these under the lock lets the next check start.
			callback = null;
			checkThread = null;
			status = STATUS_IDLE;
		}
	}
	
	private void notifyDetected(UrlReputation result) {
		// Exceptions from the callback are swallowed so that one failing handler does not stop the
		// remaining results or finishCheck.
		try {
			callback.onDetected(new UrlCheckResult(result));
		} catch(Exception ignored) {}
	}
	
	private void notifyError(int errorCode) {
		try {
			callback.onError(errorCode);
		} catch(Exception ignored) {}
	}
	
	private void notifyCanceled() {
		try {
			callback.onCanceled();
		} catch(Exception ignored) {}
	}
	
	class CheckThread extends Thread {
		CheckThread(String[] urls) {
			super("UrlCheckThread");
			this.urls = urls;
		}
		
		@Override
		public void run() {
			List<UrlReputation> results =
					UrlLookup.create(UrlReputationService.create(context)).lookup(urls);
			// The flag is read only after the lookup returns, so a cancelled lookup still runs to
			// the end and its results are dropped.
			if(cancelled.get()) {
				notifyCanceled();
			} else if(results == null) {
				// A null list from the lookup is reported as ERROR_UNKNOWN.
				notifyError(UrlErrorCode.ERROR_UNKNOWN);
			} else {
				for(UrlReputation result : results) {
					notifyDetected(result);
				}
			}
			finishCheck();
		}
		
		private final String[] urls;
	}
	
	private Context context = null;
	private int status = STATUS_IDLE;
	private final Object lock = new Object();
	private UrlEngineInfo info = new UrlEngineInfo();
	private CheckThread checkThread = null;
	private UrlCheckCallback callback = null;
	private final AtomicBoolean cancelled = new AtomicBoolean(false);
}
