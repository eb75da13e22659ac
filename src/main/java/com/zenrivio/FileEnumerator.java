/*
 * Walks a list of paths lazily and depth-first. An existing path goes onto a pending queue; a
 * directory taken from the queue is replaced by its children, and any other file becomes a
 * FileItem. A path that does not exist is looked up as a package name and, if found, becomes an
 * InstalledAppItem for its APK. hasMore and nextItem share one item of lookahead over next, and
 * close, reset and rewind all restart from the first path.
 */
package com.zenrivio;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Enumerates paths: a file gives one item, a directory the files below it, and the name of an
 * installed package an InstalledAppItem. Anything else is skipped.
 */
public class FileEnumerator implements ContentEnumerator {

	private final Context context;
	private final List<String> paths;
	/**
	 * Children are pushed to the front, so a directory is finished before its next sibling is
	 * visited.
	 */
	private final LinkedList<File> pendingFiles = new LinkedList<File>();
	private int nextPath = 0;
	/**
	 * Number of items yielded since the last restart, compared against limit.
	 */
	private int count = 0;
	private int limit = -1;
	private ScanItem lookahead = null;

	public FileEnumerator(final Context context, final String path) {
		this(context, Collections.singletonList(path));
	}

	public FileEnumerator(final Context context, final List<String> paths) {
		this.context = context;
		// Copied, so later changes to the caller's list do not affect the enumeration.
		this.paths = new ArrayList<String>(paths);
	}

	/**
	 * Starts the enumeration from the first path.
	 */
	protected void initialize() {
		// limit is not reset here, so a cap stays in force across restarts.
		pendingFiles.clear();
		nextPath = 0;
		count = 0;
		lookahead = null;
	}

	/**
	 * Caps the number of items yielded; a negative limit yields all.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Builds the next item, or returns null at the end.
	 */
	public ScanItem next() {
		// With a limit of 2, the third call returns null even if paths remain; a limit of 0 yields
		// nothing.
		if (limit >= 0 && count >= limit) {
			return null;
		}
		while (true) {
			if (!pendingFiles.isEmpty()) {
				File file = pendingFiles.removeFirst();
				if (file.isDirectory()) {
					// listFiles returns null when the directory cannot be read, and such a
					// directory is skipped.
					File[] children = file.listFiles();
					if (children != null) {
						// Pushed in reverse so that the children come out in the order listFiles
						// returned them.
						for (int i = children.length - 1; i >= 0; --i) {
							pendingFiles.addFirst(children[i]);
						}
					}
					// Directories never become items; only the files below them do.
					continue;
				}
				return counted(new FileItem(file.getPath()));
			}
			if (nextPath >= paths.size()) {
				return null;
			}
			String path = paths.get(nextPath++);
			// A null entry is skipped without being counted.
			if (path == null) {
				continue;
			}
			// Existence is checked first, so a path that exists on disk is never looked up as a
			// package.
			if (new File(path).exists()) {
				pendingFiles.add(new File(path));
				continue;
			}
			try {
				// Any lookup failure, such as an unknown package, is logged at debug level and the
				// path is skipped.
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(path, 0);
				return counted(new InstalledAppItem(path, info.sourceDir));
			} catch (Exception e) {
				LogHub.debug("FileEnumerator", "skipped " + path);
			}
		}
	}

	private ScanItem counted(ScanItem item) {
		++count;
		// Progress is the share of paths taken so far; while walking the second of four paths it
		// is 2/4 = 0.5 for every file found under it.
		item.setAttribute("DeviceContentEnumerator.Progress",
				Float.valueOf((float) nextPath / paths.size()));
		return item;
	}

	@Override
	public void close() {
		initialize();
	}

	@Override
	public void reset() {
		initialize();
	}

	@Override
	public void rewind() {
		initialize();
	}

	/**
	 * Names the type of the first path: a file or directory, or else an installed application.
	 */
	@Override
	public String getType() {
		// An empty list or a null first path counts as an application source.
		if (!paths.isEmpty() && paths.get(0) != null && new File(paths.get(0)).exists()) {
			return DataSourceType.FILE.getValue();
		}
		return DataSourceType.APP.getValue();
	}

	@Override
	public float getScore() {
		return 1f;
	}

	@Override
	public boolean hasMore() {
		if (lookahead == null) {
			lookahead = next();
		}
		return lookahead != null;
	}

	@Override
	public ScanItem nextItem() {
		// Takes the lookahead left by hasMore if there is one, so no item is skipped between the
		// two calls.
		ScanItem item = (lookahead != null) ? lookahead : next();
		lookahead = null;
		return item;
	}

	@Override
	public String getLabel() {
		// The class name followed by the path list, for example
		// com.zenrivio.FileEnumerator[/sdcard].
		return getClass().getName() + paths;
	}

	/**
	 * A file found on the file system.
	 */
	static class FileItem extends ScanItem {
		private final String path;

		FileItem(String path) {
			this.path = path;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public String getType() {
			return DataSourceType.FILE.getValue();
		}

		@Override
		public Kind getKind() {
			// URI kind: consumers read the file through getUri, which returns the same path.
			return Kind.URI;
		}

		@Override
		public String getUri() {
			return path;
		}
	}
}
