/*
 * Holds an array of profile records, each carrying one record id. Both classes have private
 * constructors, so instances come only from of and forRecordId; of stores the passed array itself.
 */
package com.zenrivio;

public final class ProfileSet {
    
    private ProfileRecord[] profiles = null;
	
	private ProfileSet(ProfileRecord[] profiles) {
		this.profiles = profiles;
	}
	
    public static ProfileSet of(ProfileRecord[] profiles) {
        
        ProfileSet profileSet = new ProfileSet(profiles);
        
        return profileSet;
    }
    
    public static final class ProfileRecord {
        
        private int recordId = -1;
        
        private ProfileRecord(int recId) {
        	this.recordId = recId;
        }
        
        public static ProfileRecord forRecordId(int recId) {
        	
        	ProfileRecord pRecord = new ProfileRecord(recId);
        	return pRecord;
        }
        
    }
}
