/*
 * Carries one cloud reply as a list of per-app result items plus one error code for the whole
 * response. ScanWorker sets the code from reportError, and CloudAppScanner copies it onto each
 * item's attributes when it is nonzero. toString appends each item's text, which includes
 * whichever app, trust and privacy parts are present.
 */
package com.zenrivio;

import java.util.LinkedList;
import java.util.List;

/**
   * An object that holds information about cloud scan response.
   * 
   */
  public class ScanResponse {
    public List<ScanResultItem> results = new LinkedList<ScanResultItem>();
    int errCode = 0;
    String errMsg;

    final static public int SCAN_ERR_OK = 0;
    final static public int SCAN_ERR_TIMEOUT = 1;
    final static public int SCAN_ERR_NETWORK = 2;
    final static public int SCAN_ERR_HTTP = 3;

    public void setErrCode(int iCode) {
    	errCode = iCode;
    }
    public int getErrCode() {
    	return errCode;
    }
    public static class ScanResultItem {
      /**
       * A resultCode of 1 or 200 marks the app as unknown in CloudAppScanner, and reportError sets
       * 200 on every item it builds.
       */
      public int resultCode;
      public AppInfo appInfo;
      public TrustReputation request;
      public PrivacyReputation extra;
      
      @Override
      public String toString(){
    	  String st = "======Response app\n"
    	  + "result = " + resultCode + "\n";
    	  if( appInfo != null ){
    		  st += appInfo.toString();
    	  }
    	  
    	  if( request != null ){    		  
    		  st += request.toString();
    	  }
    	  
    	  if( extra != null ){    		  
    		  st += extra.toString();
    	  }
    	  
    	  return st;
      }
    }
	@Override
	public String toString() {
      String strResp = "\n\n========Scan response========\n";
      strResp += "errCode = " +errCode +"\n"
    		   + "errMsg = " + errMsg + "\n";
      
      if( results != null ) {
    	  
    	  for(ScanResultItem resultItem: results) {
    		  strResp += resultItem.toString();    		  
    	  }    	  
      }
		return strResp;
	}
  }
