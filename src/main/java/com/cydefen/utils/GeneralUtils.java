package com.cydefen.utils;

/**
 * Description:
 * 
 * Currently - Utility to support release compares.
 * 
 *  
 */
public class GeneralUtils {

	/***
	 * Logic to support getting compare for release levels.
	 * @param version1 "4.1.2 chaser"
	 * @param version2 "4.5.0      beta"
	 * @return -1 if version1 is lower, 1 if higher, 0 if equal
	 */
    public static int compareRelease(String version1, String version2) {
    	
    	int iVal1; // value of release.dot1.dot2
    	int iVal2;
    	try {
        String v1[] = version1.split("\\.");
        String v2[] = version2.split("\\.");
        int maxDots = v1.length;
        if (v2.length > maxDots)
        	maxDots = v2.length;
        for (int bOD = 0 ; bOD < maxDots ; bOD++) {   // process each array value
        	
        	if (bOD < v1.length) {
        		try {
        			iVal1 = Integer.parseInt(v1[bOD]);
        		}
        		catch (Exception ex){
        			iVal1 = -1;
        		}
        	}
        	else
        		iVal1 = 0;  // zero assume no more
        	
        	if (bOD < v2.length) {
        		try {
        			iVal2 = Integer.parseInt(v2[bOD]);
        		}
        		catch (Exception ex2){
        			iVal2 = -1;
        		}
        	}
        	else
        		iVal2 = 0;  // zero assume no more
        	
        	if (iVal1 < iVal2)
        		return -1;
        	if (iVal1 > iVal2)
        		return 1;
        }
        return 0;
    	}
    	catch (NullPointerException NPE) {
    		if (version1 == null) {
    			if (version2 == null)
    				return 0;
    			return -1;
    		}
    		return 1;
    	}
    }    
}
