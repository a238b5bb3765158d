package com.cydefen.callcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.BaseHttpResponseHandler;
import com.cydefen.network.RequestParams;

import org.json.JSONObject;

/**
 * Call center data kept in persistent storage for UI decisions and
 * internal use. Feature status and call center status are stored
 * as separate objects.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CallCenterData {

	/** Log tag. */
	private static final String TAG = "CallCenterData";
	
	/** Object for feature status */
	private FeatureStatus featureStatus = null;
	
	/** Object for call center status */
	private CallCenterStatus callCenterStatus = null;
	
	/** whether the incoming call is ACD or not */
	private boolean acdCall = false;

	/** Image for state good for UI */
	private int stateImage = android.R.drawable.presence_offline;
	
	/** State of the call, -1 until a state is known */
	private int callState = -1;
	
	/** Agent State, may be null */
	private String agentState = null;
	
	/** When the message was sent */
	private String sentTime = null;
	
	/** When the message was sent in milliseconds */
	private String sentTimeMilli = null;
	
	/** construction */
	public CallCenterData(){
		// grab from storage what data is available
		featureStatus = FeatureStatus.getFromStorage();
		// Either of these stays null when its own key has never been stored or fails to parse, so
		// callers must null-check both.
		callCenterStatus = CallCenterStatus.getFromStorage();
		
	}
	
	public FeatureStatus getFeatureStatus() {
		return featureStatus;
	}

	public void setFeatureStatus(FeatureStatus featureStatus) {
		this.featureStatus = featureStatus;
	}

	public CallCenterStatus getCallCenterStatus() {
		return callCenterStatus;
	}

	public void setCallCenterStatus(CallCenterStatus callCenterStatus) {
		this.callCenterStatus = callCenterStatus;
	}

	public int getCallState() {
		return callState;
	}

	public void setCallState(int callState) {
		this.callState = callState;
	}
	
	/**
	 * @return display text for the agent state, derived from the current mode when the eas agent is on
	 */
	public String getAgentState() {
		// The mode text is only built while the eas agent is "on"; otherwise the stored agentState
		// is returned untouched, and it may be null.
		if (featureStatus != null && featureStatus.getEasAgentStatus()) {
			String mode = null;
			if (callCenterStatus != null) {
				mode = callCenterStatus.getCurrentMode();
			}
			// With no mode known, fall back to the stored agentState.
			if (mode == null) {
				return agentState;
			}
			switch (mode) {
			case "auto-in":
				return "Logged In/Auto In";
			case "acw":
				return "Logged In/Not Active";
			case "aux":
			case "none":
				// aux reason is passed through as is
				if (callCenterStatus.getAuxReason() != null && callCenterStatus.getAuxReason().equals("none")) {
					return "Logged In/AuxWork";
				} else if (callCenterStatus.getAuxReason() != null) {
					return "Logged In/" + callCenterStatus.getAuxReason();
				}
				// Aux or none with a null reason reads as Auto In.
				return "Logged In/Auto In";
			case "manual-in":
				return "Logged In/Manual In";
			}
			// Any mode not matched above still counts as logged in.
			return "Logged In";
		} else {
			return agentState;
		}
	}

	public void setAgentState(String agentState) {
		this.agentState = agentState;
	}
	
	public int getStateImage() {
		// off hook means a call is in progress
		if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
			return R.drawable.phone_in_talk;
		}
		String mode = null;
		if (callCenterStatus != null) {
			mode = callCenterStatus.getCurrentMode();
		}
		// With no mode known, the stored stateImage is used, which starts as presence_offline.
		if (mode == null) {
			return stateImage;
		}
		switch (mode) {
		case "auto-in":
		case "manual-in":
			return android.R.drawable.presence_online;
		case "acw":
		case "aux":
		case "none":
			return android.R.drawable.presence_away;
		}
		return stateImage;
	}

	public void setStateImage(int stateImage) {
		this.stateImage = stateImage;
	}
	
	public boolean isAcdCall() {
		return acdCall;
	}

	public void setAcdCall(boolean acdCall) {
		this.acdCall = acdCall;
	}

	public String getSentTime() {
		return sentTime;
	}

	public void setSentTime(String sentTime) {
		this.sentTime = sentTime;
	}

	public String getSentTimeMilli() {
		return sentTimeMilli;
	}

	public void setSentTimeMilli(String sentTimeMilli) {
		this.sentTimeMilli = sentTimeMilli;
	}
	
	/**
     * Records call center data to persistent storage.
     */
    public void store() {

        Context appContext = App.context;

        SharedPreferences dbPref = appContext.getSharedPreferences("call_center_db", Context.MODE_PRIVATE);
        
        // The two sub-objects go under their own keys, so callCenterJson holds only the fields of
        // this class.
        if (featureStatus != null) {
        	featureStatus.store();
        }
        if (callCenterStatus != null) {
        	callCenterStatus.store();
        }
        
        final SharedPreferences.Editor editor = dbPref.edit();
        // Store call center data, feature status and call center status objects are individually stored
        editor.putString("callCenterJson", this.toJsonString());
        // commit() writes synchronously, so a getFromStorage() straight after sees the new values.
        editor.commit();
    }
	
	/**
     * Loads call center data from persistent storage.
     *
     * @return a fresh object if nothing is stored, null if parsing fails
     */
    public static CallCenterData getFromStorage() {

        try {
            Context appContext = App.context;

            SharedPreferences dbPref = appContext.getSharedPreferences("call_center_db", Context.MODE_PRIVATE);

            String callCenterJson = dbPref.getString("callCenterJson", null);
            if (callCenterJson != null) {

                Gson gson = new GsonBuilder().create();

                // Gson fills only the fields present in the JSON, so featureStatus and
                // callCenterStatus stay null here; they are not read back from their own keys on
                // this path.
                CallCenterData callCenterData = gson.fromJson(callCenterJson, CallCenterData.class);

                return callCenterData;
            } else {
                // If one doesn't exist, return a new one, this is a fresh CallCenterData
                // This makes it easier on the get calls, simple format
            	CallCenterData callCenterData = new CallCenterData();
                // The constructor reads the two sub-objects from their own keys.
                return callCenterData;
            }
        } catch (Exception e) {

            Log.e(TAG, "Failed to parse parameters", e);
        }

        // Reached only when reading or parsing threw; callers that dereference the result must
        // expect null here.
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
			jsonObject.put("stateImage", stateImage);
			jsonObject.put("callState", callState);
			// JSONObject.put with a null value drops the key, so null strings are left out of the
			// JSON.
			jsonObject.put("agentState", agentState);
			jsonObject.put("acdCall", acdCall);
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
    
    /**
	 * Query server for call center status
	 */
	public static void queryCallCenterStatus(boolean feature){
		
		// Nothing is sent unless call center support is on.
		if (TangoConfigManager.isCallCenterSupported()) {
			RequestParams params = AsyncClient.getCallpDefaultParams();
			params.put("function", "query");
			
			if (feature) {
				// query feature status for eas, only query is used here
				AsyncClient.getInstance().postCallpService("/client/avayaFeatStatus", params, new BaseHttpResponseHandler(false));
			}
	            	
			// we read on call center then notify
			AsyncClient.getInstance().postCallpService("/client/avayaCC", params, new BaseHttpResponseHandler(false) {
            	@Override
                public void onSuccess(final int statusCode, final Bundle response) {
                
            		// success action is using data in sharedpreferences variables
            		CallCenterData data = CallCenterData.getFromStorage();
            		
            		// The handler reloads from storage instead of using the response body, so the
            		// shown notification reflects whatever is stored at this point.
            		if (data.getFeatureStatus() != null && data.getFeatureStatus().getEasAgentStatus() && data.getCallCenterStatus() != null) {
            			// update our notification within the statusbar drop down
            			SipNotifications sipNotifications = new SipNotifications(App.context);
            			sipNotifications.showNotificationForCallCenter(data.getCallCenterStatus().getAgentID(), data.getAgentState());
            		}
            		
            	}

            	
            	@Override
                public void onFailure(final int statusCode, final String errorMsg, final Bundle response) {
                    Log.e("BaseHttpResponseHandler", "Failure..." + statusCode + ", " + errorMsg + ", " + response);
                    
                    // still update from data in sharedpreferences variables
            		CallCenterData data = CallCenterData.getFromStorage();
            		
            		// A failed request still refreshes the notification from the last stored data.
            		if (data.getFeatureStatus() != null && data.getFeatureStatus().getEasAgentStatus() && data.getCallCenterStatus() != null) {
            			// update our notification within the statusbar drop down
            			SipNotifications sipNotifications = new SipNotifications(App.context);
            			sipNotifications.showNotificationForCallCenter(data.getCallCenterStatus().getAgentID(), data.getAgentState());
            		}
                    
                }
            });
		}
	}
}
