/*
 * Records file and directory paths as hashes and answers whether a path, or any ancestor of it,
 * was recorded. The constructor reads the boolean useMd5FileCache from the com.zenrivio.vsm
 * settings and picks one of two stores: MD5 hex strings in hashedPaths, or String.hashCode values
 * in hashCodes, leaving the other set null. add strips trailing slashes before hashing, while
 * contains hashes the path exactly as given, so lookups match only the stripped form.
 */
package com.zenrivio;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * A default implementation of a file path/directory path cache 
 * which is based on generating hash codes of the paths.
 * 
 * 
 */
public class FileNameHashCache implements PathCache {
	
    /**
     * Fixed once in the constructor; every method branches on it to reach whichever set is not
     * null.
     */
    private final boolean useMd5;
    
    private Md5Hasher hasher;
    private final Set<String> hashedPaths;
    private final Set<Integer> hashCodes;
    
	public FileNameHashCache(final Context context) {
		final AttributesManagerDelegate attrManager = new AttributesManagerDelegate(context);
		final SettingsReader attributes = attrManager.lookup("com.zenrivio.vsm");
		boolean md5 = false;
        if (attributes != null) { // attributes may be null.
            md5 = attributes.getBoolean("useMd5FileCache", false);
        }

		// If MD5 is requested but unavailable, hasher stays null and the cache falls back to
		// hashCode mode.
		if (md5) {
			try {
				this.hasher = new Md5Hasher();
			} catch (NoSuchAlgorithmException e) {
				LogHub.error("FileNameHashCache", "can not create MD5", e);
				this.hasher = null;
			}
		}
		if (this.hasher != null) {
			useMd5 = true;
			hashedPaths = new HashSet<String>();
			hashCodes = null;
		} else {
			useMd5 = false;
			hasher = null;
			hashedPaths = null;
			hashCodes = new HashSet<Integer>();
		}
	}
	
	/**
	 * @see PathCache#add(String)
	 */
	@Override
	public void add(final String path) {
		if (null == path || path.length() <= 0) {
			return;
		}
		
		// Remove the trailing "/" chars.
		int end = path.length() - 1;
		// Example: "/data/app//" leaves end at 8, giving "/data/app"; a path made only of slashes
		// leaves end at -1 and is stored as "/".
		while (end >= 0 && path.charAt(end) == '/') {
		    --end;
		}
		
		if (useMd5) {
			if (null != hashedPaths) {
				String hashed = null;
				if (end < 0) {
				    hashed = this.hasher.hash("/");
				}
				else {
				    hashed = this.hasher.hash(path.substring(0, end + 1));
				}
				
				if (null != hashed) {
					hashedPaths.add(hashed);
				}
			}
		} else {
			if (end < 0) {
			    hashCodes.add("/".hashCode());
			}
			else {
			    hashCodes.add(path.substring(0, end + 1).hashCode());
			}
		}
	}

	/**
	 * @see PathCache#clear()
	 */
	@Override
	public void clear() {
		if (useMd5) {
			hashedPaths.clear();
		} else {
			hashCodes.clear();
		}
	}

	/**
	 * @see PathCache#contains(String)
	 */
	@Override
	public boolean contains(final String path) {
		if (useMd5) {
			return hashedPaths.contains(hasher.hash(path));
		} else {
			// Matching is by hash code alone, so two different paths with equal hash codes count
			// as the same path.
			return hashCodes.contains(Integer.valueOf(path.hashCode()));
		}
	}

	/**
	 * @see PathCache#containsParent(String)
	 */
	@Override
	public boolean containsParent(String path) {
		if (null == path) {
			return false;
		}
		
		// Tries each prefix that ends just before a slash, shortest first. Example:
		// "/data/app/x.apk" tries "/", "/data" and "/data/app", stopping at the first hit; the
		// full path itself is never tried.
		int slasher = -1;
		
		do {
			slasher = path.indexOf('/', slasher + 1);
			if (-1 == slasher) {
				break;
			}
			
			if (0 == slasher) {
				if (contains(path.substring(0, 1))) {
					break;
				}
			} else if (contains(path.substring(0, slasher))) {
				break;
			}
		} while (true);
		
		return (slasher != -1);
	}
	
	static class Md5Hasher {
		private MessageDigest digest;

		public Md5Hasher() throws NoSuchAlgorithmException {
			digest = MessageDigest.getInstance("MD5");
		}

		/**
		 * Synchronized because the single MessageDigest holds state; the reset in finally clears
		 * it even when encoding fails.
		 */
		public synchronized String hash(String str) {
			byte[] hash;
			try {
				hash = digest.digest(str.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			} finally {
				digest.reset();
			}

			return toHex(hash);
		}

		private String toHex(byte[] hash) {
			StringBuffer hexString = new StringBuffer(hash.length * 2);
			for (int i = 0; i < hash.length; i++) {
				String s = Integer.toHexString(hash[i] & (0xff));
				// Pads single-digit bytes so each byte becomes exactly two hex characters, e.g.
				// 0x0a becomes "0a".
				if (s.length() == 1) {
					hexString.append("0");
				}
				hexString.append(s);
			}

			return hexString.toString();
		}
	}

}
