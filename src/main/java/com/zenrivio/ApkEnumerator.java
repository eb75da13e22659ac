package com.zenrivio;

import android.content.Context;

import java.util.List;

/**
 * File enumerator which returns enumerated .apk files as <code>ApkObject</code>
 * items.
 */
public class ApkEnumerator extends FileEnumerator {

	/**
	 * Creates a <code>ApkEnumerator</code> object.
	 * 
	 * @param context 		{@link Context} object; must not be null
	 * @param dirPath 		valid directory path
	 */
	public ApkEnumerator(final Context context, final String dirPath) {
		super(context, dirPath);
		// Runs after the superclass constructor has stored the directory or path list.
		init();
	}
	
	/**
	 * Creates a <code>ApkEnumerator</code> object.
	 * @param context 		{@link Context} object; must not be null
	 * @param filePaths 	list of file paths
	 */
	public ApkEnumerator(final Context context, final List<String> filePaths) {
		super(context, filePaths);
		init();
	}
	
	private void init() {
		initialize();
	}
	
	/**
	 * Builds the next <code>ScanItem</code> object based on the next object's path.
	 * @see com.zenrivio.FileEnumerator#next()
	 * @return the next enumerated <code>ScanItem</code> object
	 */
	@Override
	public ScanItem next() {
		ScanItem nextObj = super.next();
		
		if (null != nextObj) {
			String path = nextObj.getPath();
			
			// Only paths ending exactly in lower-case ".apk" are wrapped; any other item is
			// returned as the superclass produced it.
			if (path.endsWith(".apk")) {
				nextObj = new ApkObject(path);
			}
		}
		
		return nextObj;
	}

}
