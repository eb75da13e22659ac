package com.zenrivio.utils;

import android.annotation.SuppressLint;

/**
 * A class manages the memory snapshot.
 * 
 */
@SuppressLint("NewApi")
public final class Snapshot {

	/**
	 * Data retrieval callback structure.
	 */
	public interface SnapshotData {

		/**
		 * Called when the snapshot has been saved.
		 * 
		 * @param path
		 *            The path the snapshot was saved to.
		 */
		void onSavingDone(String path);

		/**
		 * Snapshot data callback.
		 * 
		 * @param data
		 *            A byte array pointed to data buffer of the snapshot.
		 */
		void snapshotData(byte[] data);
	}

	/**
	 * Singleton instance.
	 */
	private static Snapshot instance = null;

	/**
	 * A lock used to synchronize data.
	 */
	private static Object lock = new Object();

	/**
	 * A flag indicates there is a saving working in background.
	 */
	private static boolean saving = false;

}
