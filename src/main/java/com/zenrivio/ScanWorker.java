package com.zenrivio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An object that performs scans in bulk without blocking.
 */
public class ScanWorker extends Thread {
	/** True when the thread should stop. */
	private boolean stopped = true;
	/** How long to wait before timing out a network connection. */
	private final long timeoutMillis;
	/** Monitors access to the work queues. */
	private Object queueLock = new Object();
	/** Application context. */
	private Context context;
	/** Pending batches of apps to send; enqueue adds to it from the caller's thread. */
	private ConcurrentLinkedQueue<List<AppInfo>> batches = new ConcurrentLinkedQueue<List<AppInfo>>();
	/** Application locale. */
	private static String locale = "en_US";
	
	/**
	 * Written and cleared through the synchronized openConnection and disconnect.
	 */
	private HttpURLConnection connection = null;
	
	private ScanCallback callback = null;

	/** Halts the thread to finish any outstanding work. */
	public synchronized void shutdown() {
		// Repeated calls do nothing. With the callback cleared, deliver's call fails inside its
		// own catch, so nothing reaches the scanner after shutdown.
		if (!stopped) {
			stopped = true;
			this.setCallback(null);
			// Releases awaitWork, which then rechecks stopped and returns.
			wakeUp();
		}
	}

	/**
	 * Initializes a new instance of {@link ScanWorker}.
	 * 
	 * @param context
	 *            , the Application environment.
	 */
	ScanWorker(Context context, long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		init(context);
	}

	/**
	 * Prepares instance for use.
	 *
	 * @param context
	 *            , the Application environment.
	 */
	private void init(Context context) {
		this.context = context.getApplicationContext();
		stopped = false;
		// Every worker forces API mode 5 on the static builder, so its requests use that mode's
		// URL, key and headers whatever mode was set before.
		CloudRequestBuilder.setApiMode(5);		
		// The thread starts inside the constructor, before enqueue runs. The wait loop in
		// awaitWork catches the batches that arrive after it.
		this.start();
	}

	/**
	 * Halts the scan worker until the information queue has items.
	 */
	private void awaitWork() {
		synchronized (queueLock) {
			// Loops so that spurious wakeups and ignored interrupts go back to waiting.
			while (!hasBatches() && !stopped) {
				try {
					queueLock.wait();
					LogHub.verbose(LOG_TAG, "Get new scan item.");
				} catch (InterruptedException e) {
					/* do nothing */
				}
			}
		}
	}

	/** Stops the thread from sleeping. */
	private void wakeUp() {
		synchronized (queueLock) {
			// notify is enough because only this worker's own thread waits on queueLock.
			queueLock.notify();
		}
	}

	/* Drops the connection reference.*/
	private synchronized void disconnect() {
		if( connection != null ) {
			connection = null;
		}
	}
	
	/* Wrapper connection.*/
	private synchronized void openConnection() throws MalformedURLException, IOException {
		URL url = new URL(CloudRequestBuilder.getServerUrl());
		connection = null;
		connection = (HttpURLConnection) url.openConnection();
		// The read timeout is fixed at 60 s. The connect timeout comes from the scanner (10 s by
		// default) and is narrowed to int.
		connection.setReadTimeout( 60 * 1000 );
		connection.setConnectTimeout((int) timeoutMillis);
	}

	/** @return True if there are batches to fetch. */
	private boolean hasBatches() {
		return !batches.isEmpty();
	}

	/** Main worker thread loop. */
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		LogHub.verbose(LOG_TAG, "started.");
		while (!stopped) {
			LogHub.verbose(LOG_TAG, "waiting..."); 
			awaitWork();
			while (!stopped && hasBatches()) {
				LogHub.verbose(LOG_TAG, "startSync..."); 
				sendBatch();
				// Once the queue drains the thread ends, so a worker serves a single enqueue
				// round.
				if (batches.isEmpty()) {
					stopped = true;
				}
			}
		}
		disconnect();
		this.batches.clear();
		LogHub.verbose(LOG_TAG, "exit.");
	}

	/** Send one batch of apps to cloud. */
	private void sendBatch() {
		List<AppInfo> apps = this.batches.poll();
		HashMap<String, String> attribs = CloudRequestBuilder.buildHeaders(context, apps, locale);
		// A body that could not be built is reported as a network error (12) for every app in the
		// batch.
		if (null == attribs) {
			//For xml build failed
			this.reportError(12, apps);
			return;
		}

		try {
			openConnection();
			connection.setRequestMethod("POST"); 		
			connection.setDoInput(true);
			connection.setDoOutput(true);
			String body = null;			
			// The "Body" entry becomes the POST payload, and every other entry becomes a request
			// header.
			for (int i = 0; i < attribs.size(); i++) {
				String key = (String) attribs.keySet().toArray()[i];
				String value = attribs.get(key);
				if ("Body".equals(key)) {
					body = value;
				} else {
					connection.setRequestProperty(key, value);
				}
			}

			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(body);
			writer.flush();
			writer.close();
			os.close();
			connection.connect();

			// Obtain response
			int respCode = connection.getResponseCode();
			String response = "";
			String line = "";
			// Only a 200 answer has a body to read; getInputStream throws for an error status.
			if (respCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while ((line = br.readLine()) != null) {
					response += line;
				}

				br.close();
			}

			// For netowrk error
			if (-1 == respCode || null == response) { 
				// Failed to get response
				this.reportError(12, apps);
			} else {
				// Only 200 is parsed, and any other status is reported as 11. A body that does not
				// parse is reported as 11 too.
				if( respCode == HttpURLConnection.HTTP_OK){
					CloudResponseParser respParser = new CloudResponseParser(context);
					ScanResponse scanResp = respParser.parse(response, locale);
					if (null != scanResp) {
						this.deliver(scanResp);
					} else {
						this.reportError(11, apps);
					}
				}else{
					this.reportError(11, apps);
				}
			}
		} catch (Exception e) {
			// Timeouts are told apart by exception text. For example, SocketTimeoutException's
			// text contains "Timeout" and maps to 14.
			if(e.toString().contains("Timeout") || e.toString().contains("timeout")){
				this.reportError(14, apps);
			}else{		
				this.reportError(12, apps);
			}
		}finally{
			if( null != connection ){
				connection.disconnect();
			}
		}
	}

	
	/**
	 * Report error during sendBatch. 
	 * @param errCode Error code
	 * @param infoList apps list
	 */ 
	private void reportError( int errCode, List<AppInfo> infoList){
		// Codes outside 11–14 become 0 and leave the response at SCAN_ERR_OK. 13 also maps to
		// SCAN_ERR_OK.
		switch(errCode){
			case 11:
			case 12:
			case 13:
			case 14:
				//Valid error.
				break;
			default:
				errCode = 0; 
		}
		
		ScanResponse scanResp = new ScanResponse();
		for( int i = 0; i < infoList.size(); i++ ) { 
			ScanResponse.ScanResultItem result = new ScanResponse.ScanResultItem(); 
			result.appInfo = new AppInfo();
			result.appInfo.setAppHash(infoList.get(i).getAppHash() ); 
			// Only the hash is copied and request stays null, so the scanner marks each app
			// unknown and builds no threat for it.
			result.resultCode = 200;

			// The same code is set once per app. An empty list delivers a response with no results
			// and errCode 0.
			if( errCode != 0 ){
				switch(errCode){
				case 11:
					scanResp.setErrCode(ScanResponse.SCAN_ERR_HTTP);
					break;
				case 12:
					scanResp.setErrCode(ScanResponse.SCAN_ERR_NETWORK);
					break;
				case 13:
					scanResp.setErrCode(ScanResponse.SCAN_ERR_OK);
					break;
				case 14:
					scanResp.setErrCode(ScanResponse.SCAN_ERR_TIMEOUT);
					break;
				default:
					scanResp.setErrCode(ScanResponse.SCAN_ERR_OK);
					break;
				}
			}
			scanResp.results.add(result); 
		}
		
		this.deliver(scanResp);
	}
	
	/**
	 * Deliver results returned from cloud scan.
	 * 
	 * @param response
	 *            , result delivered to callback object.
	 */
	private void deliver(ScanResponse response) {
		try {
			// Exceptions from the callback, including a null callback after shutdown, are
			// swallowed so they cannot end the worker thread.
			callback.onScanResult(response);
		} catch (Exception excep) {
			// do nothing
		}
	}
	
	/**
	 * Set the callback for this object.
	 * 
	 * @param callback
	 *            the object to call back.
	 */
	public void setCallback(ScanCallback callback) {
		this.callback = callback;
	}

	/** 
	 * Enqueue App list that will be formulated into xml data for one scan request.
	 * Lists larger than 32 apps are split into batches of 32.
	 * @param appInfoList List<AppInfo> type value. 
	 */
	public void enqueue(final List<AppInfo> appInfoList) {
		// Worked example: 70 apps become batches of 32, 32 and 6. The new batch starts at i = 32
		// and at i = 64.
		if (appInfoList.size() > 32) {
			LinkedList<AppInfo> batch = new LinkedList<AppInfo>();
			for (int i = 0; i < appInfoList.size(); i++) {
				if (i != 0 && i % 32 == 0) {
					this.batches.add(batch);
					batch = new LinkedList<AppInfo>();
				}
				batch.add(appInfoList.get(i));
			}
			this.batches.add(batch);
		} else {
			this.batches.add(appInfoList);
		}
		this.wakeUp();

	}

	/** Debug marker for log messages. */
	private static final String LOG_TAG = "CloudScan";
}
