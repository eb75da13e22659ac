/*
 * Logs how long tracked objects live. track wraps each object in a WeakReference tied to one
 * shared ReferenceQueue and records a label and start time. A daemon thread waits on that queue
 * and logs the elapsed milliseconds once the reference is cleared. Nothing is tracked unless
 * enabled is set, and the thread starts with the first tracked object.
 */
package com.zenrivio;

import android.os.SystemClock;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class LeakTracer extends Thread implements Closeable {

	private static volatile boolean enabled = false;

	private static volatile LeakTracer instance;

	/**
	 * Keeps the reference objects strongly reachable until run() removes them; an unreachable
	 * WeakReference may never be enqueued.
	 */
	private final HashMap<Reference<Object>, Record> refs;
	private final ReferenceQueue<Object> queue;

	/**
	 * Returns the object unchanged. The double-checked lock on the volatile instance starts at
	 * most one thread even when callers race.
	 */
	public static final <T> T track(T object, String messageSuffix) {
		if (enabled) {
			LeakTracer instance = LeakTracer.instance;
			if (null == instance) {
				synchronized (LeakTracer.class) {
					if (enabled && null == LeakTracer.instance) {
						LeakTracer.instance = new LeakTracer();
						LeakTracer.instance.setDaemon(true);
						LeakTracer.instance.setPriority(NORM_PRIORITY - 1);
						LeakTracer.instance.start();
					}
					instance = LeakTracer.instance;
				}
			}
			if (null != instance) {
				instance.register(object, messageSuffix);
			}
		}
		return object;
	}

	private LeakTracer() {
		super("LeakTracer");
		this.refs = new HashMap<>();
		this.queue = new ReferenceQueue<>();
	}

	@Override
	@SuppressWarnings("InfiniteLoopStatement")
	public void run() {
		while (true) {
			try {
				Reference<? extends Object> ref = queue.remove();
				Record record = null;
				synchronized (this) {
					record = refs.remove(ref);
					ref = null;
				}
				if (null == record) {
					break;
				}
				LogHub.debug("LeakTracer", "[Finalize] [d: " + (SystemClock.elapsedRealtime() - record.createdAt)
						+ "ms] " + record.label);
			} catch (InterruptedException ignored) {
			}
		}
	}

	@Override
	public void close() {
		synchronized (this) {
			// Adds an entry whose record is null. Once its referent is collected, run() takes it
			// from the queue and ends.
			refs.put(new WeakReference<Object>(new Object(), queue), null);
		}
	}

	private void register(Object object, String messageSuffix) {
		Record record = new Record("[" + object.getClass().getName() + "(" + object.hashCode() + ")] " + messageSuffix);
		synchronized (this) {
			refs.put(new WeakReference<>(object, queue), record);
		}
		LogHub.debug("LeakTracer", "[Add] " + record.label);
	}

	static final class Record {
		public long createdAt;
		public String label;

		public Record(final String label) {
			this.createdAt = SystemClock.elapsedRealtime();
			this.label = label;
		}
	}
}
