package com.zenrivio;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * An object that holds Android app info. 
 */
public class AppInfo {
	//define application type.
	public enum ItemKind{
		PACKAGE,
		ARCHIVEPACKAGE,
		DATA
	}
	
	//Dex file name and hash
	public static class DexHash implements Serializable {
		public final String name;
		public final String hash;

		public DexHash(String name, String hash) {
			this.name = name;
			this.hash = hash;
		}

		@Override
		public String toString() {
			return "dex file: " + name + ", hash value: " + hash;
		}

		@Override
		public int hashCode() {
			// Every entry with an empty name or hash hashes to 0. Case is ignored, as in equals.
			if (!TextUtils.isEmpty(hash) && !TextUtils.isEmpty(name)) {
				return (hash + name).toLowerCase(Locale.ROOT).hashCode();
			} else {
				return 0;
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			
			if (obj == null || obj.getClass() != this.getClass()) {
				return false;
			}
			
			DexHash dexHash = (DexHash) obj;
			// An entry with an empty name or hash equals only itself. Name and hash are compared
			// ignoring case.
			if (TextUtils.isEmpty(dexHash.name) || TextUtils.isEmpty(dexHash.hash)) {
				return false;
			} else {
				return (dexHash.hash.equalsIgnoreCase(this.hash) && dexHash.name
						.equalsIgnoreCase(this.name));
			}
		}

	}

	/**
	 * Fields are package-private. devices and markets are read in this class but have no setter
	 * here.
	 */
	String packageName;
	String archivePath;
	/**
	 * -1 marks a version code or time that has not been set.
	 */
	int versionCode = -1;
	String manifestHash;
	String appHash;

	String category;
	long scanTime = 0;
	long firstFoundTime = -1;
	long updatedTime = -1;
	ItemKind type;
	String categoryCode;
	List<String> devices;
	//Dex file hashes
	List<DexHash> dexHashes;
	//Markets
	List<String> markets;

	// Set the application hash value.
	public void setAppHash(String appHash) {
		this.appHash = appHash;
	}
	// Set the application package name.
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	// Set the application dex hash.
	public void setDexHashes(List<DexHash> dexHashes) {
		this.dexHashes = dexHashes;
	}
	// Set the application archive file path.
	public void setArchivePath(final String archivePath) {
		this.archivePath = archivePath;
	}	
	// Set the application manifest hash value.
	public void setManifestHash(final String manifestHash) {
		this.manifestHash = manifestHash;
	}	
	// Set the app item type.
	public void setType(final ItemKind type) {
		this.type = type;
	}
	// Set the app version code.
	public void setVersionCode(final int versionCode) {
		this.versionCode = versionCode;
	}	
	// Getters.
	public String getAppHash() {
		return appHash;
	}
	public List<String> getDevices() {
		return devices;
	}
	public String getPackageName() {
		return packageName;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public String getManifestHash() {
		return manifestHash;
	}
	public List<DexHash> getDexHashes() {
		return dexHashes;
	}	

	// Override to get detail info
	@Override
	public String toString(){
		StringBuilder st = new StringBuilder(
				  "====AppInfo\n" 
				+ "package name = " + packageName + "\n" 
				+ "archiveFilePath = " + archivePath + "\n" 
				+ "type = " + type + "\n"
				+ "appHash = " + appHash + "\n" 
				+ "version code = "+ versionCode+ "\n"
				+ "manifestHash = " + manifestHash + "\n" 
				+ "category = " + category + "\n" 
				+ "first found time: = " + firstFoundTime + "\n"
				+ "updated time = "+ updatedTime + "\n" 
				+ "categoryCode = " + categoryCode);

		if( devices != null ){
			for( String dev: devices ){
				st.append( "dev = " + dev + "\n");
			}
		}

		if( dexHashes != null ){
			st.append("==dexHashes: \n");
			for ( DexHash item : dexHashes){
				st.append("dex.name = " + item.name + "\n");
				st.append("dex.hash = " + item.hash + "\n");
			}
		}

		if(markets  != null ){
			st.append("==Markets: \n");
			for ( String market : markets){
				st.append("market = " + market+ "\n");
			}
		}		
		return st.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this){			
			return true;
		}
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		AppInfo appInfo = (AppInfo) obj;
		// Identity is the app hash alone, compared ignoring case. An instance with an empty hash
		// equals only itself.
		if(TextUtils.isEmpty( appInfo.appHash ) ) {
			return false;
		} 
		return appInfo.appHash.equalsIgnoreCase(this.appHash);
	}

	@Override
	public int hashCode() {
		// The "" prefix makes a null hash hash as the text "null" instead of throwing. Case is
		// ignored, as in equals.
		return ("" + appHash).toLowerCase(Locale.ROOT).hashCode();
	}
}
