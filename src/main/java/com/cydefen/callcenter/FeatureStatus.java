package com.cydefen.callcenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetix.utils.Log;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydefen.App;

import org.json.JSONObject;

/**
 * easAgent and serviceObserving are kept as the strings received, not as booleans.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FeatureStatus {

	/** Log tag. */
	private static final String TAG = "FeatureStatus";
	
	/** (STRING) whether eas agent is on */
	private String easAgent = null;
	
	/** (STRING) service observing status */
	private String serviceObserving = null;
	
	/** When the message was sent */
	private String sentTime = null;
	
	/** When the message was sent in milliseconds */
	private String sentTimeMilli = null;
	
	/**
	 * @return the easAgent
	 */
	public String getEasAgent() {
		return easAgent;
	}
	
	/**
	 * @return true if the eas agent is "on"
	 */
	public boolean getEasAgentStatus() {
		// Only the exact, case-sensitive string "on" counts as enabled; null and any other value
		// give false.
		if (easAgent != null) {
			return easAgent.equals("on");
		}
		return false;
	}

	/**
	 * @param easAgent the easAgent to set
	 */
	public void setEasAgent(String easAgent) {
		this.easAgent = easAgent;
	}

	/**
	 * @return the serviceObserving
	 */
	public String getServiceObserving() {
		return serviceObserving;
	}

	/**
	 * @param serviceObserving the serviceObserving to set
	 */
	public void setServiceObserving(String serviceObserving) {
		this.serviceObserving = serviceObserving;
	}

	/**
	 * @return the sentTime
	 */
	public String getSentTime() {
		return sentTime;
	}

	/**
	 * @param sentTime the sentTime to set
	 */
	public void setSentTime(String sentTime) {
		this.sentTime = sentTime;
	}

	/**
	 * @return the sentTimeMilli
	 */
	public String getSentTimeMilli() {
		return sentTimeMilli;
	}

	/**
	 * @param sentTimeMilli the sentTimeMilli to set
	 */
	public void setSentTimeMilli(String sentTimeMilli) {
		this.sentTimeMilli = sentTimeMilli;
	}
	
	/**
     * Records feature status to persistent storage.
     */
    public void store() {

        Context appContext = App.context;

        SharedPreferences dbPref = appContext.getSharedPreferences("call_center_db", Context.MODE_PRIVATE);
        
        final SharedPreferences.Editor editor = dbPref.edit();
        editor.putString("featureStatusJson", this.toJsonString());
        // commit() writes synchronously under "featureStatusJson".
        editor.commit();
    }
	
	/**
     * Loads the feature status from persistent storage.
     *
     * @return null if nothing is stored or parsing fails
     */
    public static FeatureStatus getFromStorage() {

        try {
            Context appContext = App.context;

            SharedPreferences dbPref = appContext.getSharedPreferences("call_center_db", Context.MODE_PRIVATE);

            // A missing key gives null, as does any parse failure.
            String rrJson = dbPref.getString("featureStatusJson", null);
            if (rrJson != null) {

                Gson gson = new GsonBuilder().create();

                FeatureStatus featureStatus = gson.fromJson(rrJson, FeatureStatus.class);

                return featureStatus;
            }
        } catch (Exception e) {

            Log.e(TAG, "Failed to parse parameters", e);
        }

        return null;
    }
	

	/**
	 * Generate a JSON String representation for object
	 * 
	 * @return JSON String
	 */
	public String toJsonString() {
		
		try {
			
			JSONObject jsonObject = new JSONObject();
			// Key names have to match the field names so that Gson can read them back.
			jsonObject.put("easAgent", getEasAgent());
			jsonObject.put("serviceObserving", getServiceObserving());
			jsonObject.put("sentTime", sentTime);
			jsonObject.put("sentTimeMilli", sentTimeMilli);

			return jsonObject.toString();

		} catch (Exception e) {
			
			Log.e(TAG, "Failed to convert object to JSON string", e);
		}
		
		return null;
	}
    
    @Override
    public String toString() {

        return toString(0);
    }

    public String toString(int indent) {

        final StringBuilder sb = new StringBuilder(128);

        return sb.toString();
    }

}
