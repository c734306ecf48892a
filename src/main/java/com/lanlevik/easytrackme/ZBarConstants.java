package com.lanlevik.easytrackme;

/**
 * Constant string keys for scan data; each constant's value is its own name.
 */
public interface ZBarConstants {  
	  
    public static final String SCAN_MODES = "SCAN_MODES";  
    public static final String ERROR_INFO = "ERROR_INFO";  
      
    /** 
     * Returns a string containing the scanned barcode
     */  
    public static final String SCAN_RESULT = "SCAN_RESULT";  
      
    /** 
     * Returns a string containing the type (Code128, etc) the scanned barcode
     */  
    public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";  
  
}
