/*
 * Keeps a whitelist of phone numbers, each mapped to a source string, fetched from a
 * mobile-assistant service and persisted in preferences as the raw JSON array. A server fetch
 * rebuilds the in-memory map and saves the JSON, while each lookup reloads the saved JSON and
 * merges it into the map before checking membership. All state is static and shared by every
 * caller, and resetList wipes both the map and the stored copy.
 */
package com.cydefen.whitelist;

import android.os.Bundle;
import android.text.TextUtils;

import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.cydefen.App;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteList {
	private static final String THIS_FILE = "WhiteList";

	/**
	 * Raw JSON text of the last list received or loaded; saveList writes it to preferences as is,
	 * including entries the map skipped.
	 */
	private static String m_strWhitelist = "";
	private static String m_strStatusMsg = "";
	
	/**
	 * Key is the number as the server sent it, value its source; put overwrites, so a repeated
	 * number keeps the last source seen.
	 */
	private static HashMap<String, String> whitelistNumbers = new HashMap<String, String>();
	private static final String TANGO_WHITELIST = "tango_whitelist";
	private static final String TANGO_WHITELIST_STATUS = "tango_whitelist_status";
	
	/**
	 * Request parameter name; the fetch sends it with the value "true" alongside the client's
	 * default parameters.
	 */
	static final String useCCStr = "useCC";
	
	public static void requestWhiteListUpdateFromServer(){
		RequestParams params = AsyncClient.getDefaultParams();
		params.put(useCCStr, "true");
		AsyncClient.getInstance().getMobileAssistantService("/tangoClientWhiteList", params, new HttpResponseListener(){
			@Override
			public void onSuccess(int statusCode, Bundle result) {
				Log.e(THIS_FILE, "onSuccess... got updated list");
				try{					
					JSONArray jsonArray = new JSONArray(result.getString(AsyncHttpTask.EXTRA_HTTP_RESULT));
					// the server's list replaces the one held, so numbers it dropped no longer pass
					whitelistNumbers.clear();
					// A JSONException inside this loop leaves the map cleared and only partly
					// filled and skips saveList, so the next lookup merges the old saved list back
					// in.
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject jsonObj = (JSONObject) jsonArray.get(i);
						// Validate input, not null or empty
						String number = jsonObj.getString("number");
						String source = jsonObj.getString("source");
						if(!TextUtils.isEmpty(number) && !TextUtils.isEmpty(source))
							whitelistNumbers.put(jsonObj.getString("number"), jsonObj.getString("source"));
					}
					
					// Stores the whole array, not only accepted entries, so skipped entries return
					// through parseJSON later and are filtered again there.
					m_strWhitelist = jsonArray.toString();
					saveList();
				} catch(JSONException ex){
            		Log.e(THIS_FILE, "Error parsing data " + ex.toString());
            	}
			}
 
			@Override
			public void onFailure(int statusCode, String errorMsg, Bundle result) {
				Log.e(THIS_FILE,"Service Invoke Failure..., " + statusCode + " " + result);
			}
			
		});		
	}
	
	/**
	 * Needs a non-null number, since replace is called on it directly. Example: "+15551234567"
	 * becomes " 15551234567" and then "15551234567"; a '+' inside the string becomes a space that
	 * trim keeps.
	 */
	public static boolean isWhitelistNumber(String strNumber){
		// Replaces '+' with a space and trims, so numbers with and without a leading '+' match
		loadList();
		strNumber = strNumber.replace('+', ' ');
		strNumber=strNumber.trim();
		Log.d(THIS_FILE, "isWhitelistNumber: " + strNumber);
		if(whitelistNumbers.containsKey(strNumber)){
			Log.d(THIS_FILE, "Found whitelist number : "+strNumber);
			return true;
		}
		
		Log.d(THIS_FILE, "Whitelist number not found : "+strNumber);		
		return false;
	}
	
	/**
	 * Entries with an empty number or source are skipped; a parse error stops at the failing
	 * element and keeps those added before it.
	 */
	private static void parseJSON(String jsonStr){
        try
        {
        	JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i=0; i<jsonArray.length(); i++) {
            	JSONObject jsonObj = (JSONObject) jsonArray.get(i);
            	String number = jsonObj.getString("number");
				String source = jsonObj.getString("source");
				if(!TextUtils.isEmpty(number) && !TextUtils.isEmpty(source))
					whitelistNumbers.put(jsonObj.getString("number"), jsonObj.getString("source"));
            }
    	} catch(JSONException ex){
    		Log.e(THIS_FILE, "Error parsing data " + ex.toString());
    	}
	}

    /**
     * parseJSON only adds entries and never clears the map, so numbers stay in memory until
     * resetList or the server's next list. An empty stored string fails to parse, which is logged
     * and leaves the map unchanged.
     */
    private static void loadList() {
    	PreferencesProviderWrapper preferencesWrapper = new PreferencesProviderWrapper(App.context);

    	m_strWhitelist  = preferencesWrapper.getPreferenceStringValue(TANGO_WHITELIST, "");
    	m_strStatusMsg  = preferencesWrapper.getPreferenceStringValue(TANGO_WHITELIST_STATUS, "");
    	
    	parseJSON(m_strWhitelist);
    }
    
    /**
     * Writes both values back, so the status message read by loadList survives a save unchanged.
     */
    private static void saveList() {
    	PreferencesProviderWrapper preferencesWrapper = new PreferencesProviderWrapper(App.context);

    	preferencesWrapper.setPreferenceStringValue(TANGO_WHITELIST, m_strWhitelist);
    	preferencesWrapper.setPreferenceStringValue(TANGO_WHITELIST_STATUS, m_strStatusMsg);
    }
    
    /**
     * After a reset the stored list is "", so later loads fail to parse, log an error and leave
     * the map empty until the next server fetch.
     */
    public static void resetList(){
    	m_strStatusMsg = "";
    	whitelistNumbers.clear();
    	m_strWhitelist = "";
    	saveList();
    }
    
    /**
     * Reads only the in-memory map without loading preferences, so before any lookup or fetch it
     * lists nothing; entry order follows HashMap and is unspecified.
     */
    public static String dumpSettings(){
    	StringBuilder sb = new StringBuilder();
    	sb.append("\n");
    	sb.append("Whitelist Settings:\n");
    	
    	for(Map.Entry<String, String> entry: whitelistNumbers.entrySet()){
    		sb.append(entry.getKey());
    		sb.append(":");
    		sb.append(entry.getValue());
    		sb.append("\n");
    	}    	
    	sb.append("\n");
    	sb.append("\n");
    	return sb.toString();
    }
}
