/*
 * Runs at most one signature update at a time on its own thread. The thread either downloads a
 * package over HTTP into a temp file or takes a local file, then installs it by submitting a
 * command to the scan engine pool and blocking until the pool completes it. The current thread and
 * the finishing flag, guarded by the instance lock, decide whether a new start is accepted;
 * release clears current when the worker ends. Listeners are always iterated through snapshots,
 * and they get onStarted, progress, profiles and then onFinished. Cancellation is polled from a
 * flag and from every listener.
 */
package com.zenrivio;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.engine.android.MCSEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Updates the signature data, from the update server or from a local package, one update at a
 * time. The package is installed by a scan engine pool command, so every engine picks it up.
 */
public final class EngineUpdater {

	public interface UpdateListener {
		void onStarted();

		/**
		 * contentType 1 is the signature data.
		 */
		void onProgress(int countDownloaded, int countTotal, int contentType);

		boolean shouldCancel();

		void onProfile(UpdateProfile profile);

		void onFinished(boolean hasUpdate, boolean notModified, boolean hasError);
	}

	private static final String TAG = "EngineUpdater";

	private static EngineUpdater instance = null;

	/**
	 * Every notification walks a snapshot of this collection, so a listener may add or remove
	 * listeners from inside a callback.
	 */
	private final ItemCollection<UpdateListener> listeners = new SortedUniqueList<UpdateListener>();

	/** The thread of the running update, or null. */
	private Thread current = null;

	/** Set once current tells its listeners it finished; a new update may then start. */
	private boolean finishing = false;

	/**
	 * Reset at each accepted start; read during the download and before install.
	 */
	private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

	private EngineUpdater() {
	}

	public static synchronized EngineUpdater getInstance() {
		if (instance == null) {
			instance = new EngineUpdater();
		}
		return instance;
	}

	public void addListener(UpdateListener listener) {
		listeners.add(listener);
	}

	public void removeListener(UpdateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * True from an accepted start until release, including while onFinished callbacks run.
	 */
	public synchronized boolean isUpdating() {
		return current != null;
	}

	/**
	 * Only the download loop and the check before install read this flag; once an install command
	 * is submitted, it is not interrupted.
	 */
	public void requestCancel() {
		cancelRequested.set(true);
	}

	/**
	 * Downloads the update package at url and installs it. Ignored while an update runs.
	 */
	public void updateFromUrl(final String url, final String attributionId) {
		start(new Runnable() {
			@Override
			public void run() {
				File file = null;
				try {
					// The temp file is deleted in finally on every path, including after install
					// returns.
					file = File.createTempFile("mcs_update", ".dat");
					int error = download(url, attributionId, file);
					if (error != 0) {
						// A failed download still produces a profile carrying the error code, so
						// listeners see the cause before onFinished reports the error.
						notifyProfile(new UpdateProfile(1, error, false));
						notifyFinished(false, false, true);
					}
					else if (isCanceled()) {
						// A cancel ends with no update and no error; the partly written file is
						// discarded by finally.
						notifyFinished(false, false, false);
					}
					else {
						install(file.getPath());
					}
				} catch (IOException e) {
					LogHub.error(TAG, "updateFromUrl", e);
					notifyFinished(false, false, true);
				} finally {
					if (file != null) {
						file.delete();
					}
				}
			}
		});
	}

	/**
	 * Installs a local update package, deleted afterwards when removeWhenDone is set.
	 */
	public void updateFromFile(final String path, final boolean removeWhenDone) {
		start(new Runnable() {
			@Override
			public void run() {
				// There is no cancel check here: a local package is always submitted for install.
				install(path);
				if (removeWhenDone) {
					FileUtils.deleteFile(path);
				}
			}
		});
	}

	private void start(final Runnable work) {
		// The worker calls release in finally, so an exception escaping the work still frees the
		// updater.
		Thread thread = new Thread("EngineUpdater") {
			@Override
			public void run() {
				try {
					work.run();
				} finally {
					release();
				}
			}
		};
		synchronized (this) {
			// A start is refused while an update runs, unless that update is already telling
			// listeners it finished; for example, an onFinished callback that calls updateFromFile
			// starts a new thread.
			if (current != null && !finishing) {
				LogHub.info(TAG, "update already running");
				return;
			}
			// Replacing current here means the old thread's later release sees a different thread
			// and leaves it in place.
			current = thread;
			finishing = false;
		}
		// Cleared after the new update is registered, so a cancel requested for an earlier update
		// does not stop this one.
		cancelRequested.set(false);
		for (UpdateListener listener : listeners.snapshot()) {
			listener.onStarted();
		}
		// onStarted is sent on the caller's thread before the worker thread begins.
		thread.start();
	}

	private synchronized void release() {
		// Only the thread recorded as current may clear it, so a finished update cannot wipe out a
		// newer one.
		if (current == Thread.currentThread()) {
			current = null;
		}
	}

	/**
	 * Returns 0, or the engine error code of the failure.
	 */
	private int download(String url, String attributionId, File target) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(60 * 1000);
			if (attributionId != null) {
				connection.setRequestProperty("X-Attribution-Id", attributionId);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return MCSEngineBase.ERR_NETWORK_IO;
			}
			// This is -1 when the server sends no length; listeners then receive -1 as the total.
			int total = connection.getContentLength();
			int count = 0;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(target)) {
				byte[] buf = new byte[4096];
				int n;
				// Stops between chunks when canceled, yet still returns 0; the caller checks
				// isCanceled again to tell a cancel from a complete download.
				while (!isCanceled() && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					count += n;
					for (UpdateListener listener : listeners.snapshot()) {
						listener.onProgress(count, total, 1);
					}
				}
			}
			return 0;
		} catch (ConnectException e) {
			return MCSEngineBase.ERR_CONNECTION;
		} catch (SocketTimeoutException e) {
			return MCSEngineBase.ERR_TIMEOUT;
		} catch (IOException e) {
			LogHub.info(TAG, "download " + url, e);
			return MCSEngineBase.ERR_NETWORK_IO;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Applies the package through a pool command and waits for it.
	 */
	private void install(final String path) {
		// The one-slot array lets the anonymous command pass its result back, and the latch makes
		// that write visible here once await returns.
		final UpdateProfile[][] result = new UpdateProfile[1][];
		final CountDownLatch done = new CountDownLatch(1);
		ScanEnginePool.getInstance().submitCommand(new ScanEnginePool.ScanCommand() {
			private boolean installed = false;

			@Override
			public void prepare() {
			}

			@Override
			public void execute(MCSEngine engine) throws EngineException {
				// The package path is passed as the only config atom.
				result[0] = engine.scanUpdate(new ConfigAtom[] { new ConfigAtom(9, path) }, null);
				for (UpdateProfile profile : result[0]) {
					// isRefreshRequired returns true if any returned profile reports an install.
					installed |= profile.isInstalled();
				}
			}

			@Override
			public void complete(boolean success) {
				// Counts down whatever success is, so install's wait ends for a failed command
				// too.
				done.countDown();
			}

			@Override
			public boolean isRefreshRequired() {
				return installed;
			}

			@Override
			public String describe() {
				return "Install update " + path;
			}
		});
		try {
			// Blocks the updater thread; if it is interrupted, the flag is restored and whatever
			// result exists is reported.
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		boolean hasUpdate = false;
		// No result means execute threw or never ran, and that counts as an error.
		boolean hasError = result[0] == null;
		for (UpdateProfile profile : result[0] == null ? new UpdateProfile[0] : result[0]) {
			hasUpdate |= profile.isInstalled();
			hasError |= profile.getErrorCode() != 0;
			notifyProfile(profile);
		}
		// notModified is true only when nothing was installed and nothing failed; for example, two
		// profiles, neither installed and both with error 0, give (false, true, false).
		notifyFinished(hasUpdate, !hasUpdate && !hasError, hasError);
	}

	private boolean isCanceled() {
		boolean canceled = cancelRequested.get();
		// Every listener is asked even after one says yes, because |= does not short-circuit.
		for (UpdateListener listener : listeners.snapshot()) {
			canceled |= listener.shouldCancel();
		}
		return canceled;
	}

	private void notifyProfile(UpdateProfile profile) {
		for (UpdateListener listener : listeners.snapshot()) {
			listener.onProfile(profile);
		}
	}

	/**
	 * The update counts as running until the listeners have been told, but one requested while
	 * they are told, for example from a callback, starts.
	 */
	private void notifyFinished(boolean hasUpdate, boolean notModified, boolean hasError) {
		synchronized (this) {
			// Set only when called from the current update thread, so a start made from onFinished
			// is accepted; the release that follows then leaves the newly started thread in place.
			finishing = current == Thread.currentThread();
		}
		for (UpdateListener listener : listeners.snapshot()) {
			listener.onFinished(hasUpdate, notModified, hasError);
		}
		release();
	}
}
