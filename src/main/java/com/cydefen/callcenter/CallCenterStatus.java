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
 * Every field is a string and is stored as JSON under "callCenterStatusJson".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CallCenterStatus {

	/** Log tag. */
	private static final String TAG = "CallCenterData";
	
	/** (STRING) agent's id */
	private String agentID = null;
	
	/** agent current mode */
	// values: auto-in, manual-in, aux, acw, none
	private String currentMode = null;
	
	/** agent pending mode */
	private String pendingMode = null;
	
	/** agent associated with direct agent call */
	private String directCAQ = null;
	
	/** aux interruption threshold */
	private String interuptAuxThreshold = null;
	
	/** logout override */
	private String logoutOverride = null;
	
	/** skill id */
	private String skillID = null;
	
	/** skill id loggedin to */
	private String skillLoggedIn = null;
	
	/** call center entity */
	private String nativeEntity = null;
	
	/** log out reason */
	private String logoutReason = null;
	
	/** log out reason length */
	private String logoutReasonLength = null;
	
	/** aux mode reason */
	private String auxReason = null;
	
	/** aux mode reason length */
	private String auxReasonLength = null;
	
	/** voice mail same as agent */
	private String mwiSameAsAgentId = null;
	
	/** message waiting */
	private String messageWaiting = null;
	
	/** auto answer */
	private String autoAnswer = null;
	
	/** clear caller info */
	private String callerInfoClear = null;
	
	/** voice unit stats */
	private String vuStats = null;
	
	/** queue stats */
	private String qStats = null;
	
	/** Service Observing info */
	private String soInfo = null;
	
	/** When the message was sent */
	private String sentTime = null;
	
	/** When the message was sent in milliseconds */
	private String sentTimeMilli = null;
	
	/**
	 * @return the agentID
	 */
	public String getAgentID() {
		return agentID;
	}

	/**
	 * @param agentID the agentID to set
	 */
	public void setAgentID(String agentID) {
		this.agentID = agentID;
	}

	/**
	 * @return the currentMode
	 */
	public String getCurrentMode() {
		return currentMode;
	}

	/**
	 * @param currentMode the currentMode to set
	 */
	public void setCurrentMode(String currentMode) {
		this.currentMode = currentMode;
	}

	/**
	 * @return the pendingMode
	 */
	public String getPendingMode() {
		return pendingMode;
	}

	/**
	 * @param pendingMode the pendingMode to set
	 */
	public void setPendingMode(String pendingMode) {
		this.pendingMode = pendingMode;
	}

	/**
	 * @return the directCAQ
	 */
	public String getDirectCAQ() {
		return directCAQ;
	}

	/**
	 * @param directCAQ the directCAQ to set
	 */
	public void setDirectCAQ(String directCAQ) {
		this.directCAQ = directCAQ;
	}

	/**
	 * @return the interuptAuxThreshold
	 */
	public String getInteruptAuxThreshold() {
		return interuptAuxThreshold;
	}

	/**
	 * @param interuptAuxThreshold the interuptAuxThreshold to set
	 */
	public void setInteruptAuxThreshold(String interuptAuxThreshold) {
		this.interuptAuxThreshold = interuptAuxThreshold;
	}

	/**
	 * @return the logoutOverride
	 */
	public String getLogoutOverride() {
		return logoutOverride;
	}

	/**
	 * @param logoutOverride the logoutOverride to set
	 */
	public void setLogoutOverride(String logoutOverride) {
		this.logoutOverride = logoutOverride;
	}

	/**
	 * @return the skillID
	 */
	public String getSkillID() {
		return skillID;
	}

	/**
	 * @param skillID the skillID to set
	 */
	public void setSkillID(String skillID) {
		this.skillID = skillID;
	}

	/**
	 * @return the skillLoggedIn
	 */
	public String getSkillLoggedIn() {
		return skillLoggedIn;
	}

	/**
	 * @param skillLoggedIn the skillLoggedIn to set
	 */
	public void setSkillLoggedIn(String skillLoggedIn) {
		this.skillLoggedIn = skillLoggedIn;
	}

	/**
	 * @return the nativeEntity.
	 */
	public String getNativeEntity() {
		return nativeEntity;
	}

	/**
	 * @param nativeEntity the nativeEntity to set
	 */
	public void setNativeEntity(String nativeEntity) {
		this.nativeEntity = nativeEntity;
	}

	/**
	 * @return the logoutReason
	 */
	public String getLogoutReason() {
		return logoutReason;
	}

	/**
	 * @param logoutReason the logoutReason to set
	 */
	public void setLogoutReason(String logoutReason) {
		this.logoutReason = logoutReason;
	}

	/**
	 * @return the logoutReasonLength
	 */
	public String getLogoutReasonLength() {
		return logoutReasonLength;
	}

	/**
	 * @param logoutReasonLength the logoutReasonLength to set
	 */
	public void setLogoutReasonLength(String logoutReasonLength) {
		this.logoutReasonLength = logoutReasonLength;
	}

	/**
	 * @return the auxReason
	 */
	public String getAuxReason() {
		return auxReason;
	}

	/**
	 * @param auxReason the auxReason to set
	 */
	public void setAuxReason(String auxReason) {
		this.auxReason = auxReason;
	}

	/**
	 * @return the auxReasonLength
	 */
	public String getAuxReasonLength() {
		return auxReasonLength;
	}

	/**
	 * @param auxReasonLength the auxReasonLength to set
	 */
	public void setAuxReasonLength(String auxReasonLength) {
		this.auxReasonLength = auxReasonLength;
	}

	/**
	 * @return the mwiSameAsAgentId
	 */
	public String getMwiSameAsAgentId() {
		return mwiSameAsAgentId;
	}

	/**
	 * @param mwiSameAsAgentId the mwiSameAsAgentId to set
	 */
	public void setMwiSameAsAgentId(String mwiSameAsAgentId) {
		this.mwiSameAsAgentId = mwiSameAsAgentId;
	}

	/**
	 * @return the messageWaiting
	 */
	public String getMessageWaiting() {
		return messageWaiting;
	}

	/**
	 * @param messageWaiting the messageWaiting to set
	 */
	public void setMessageWaiting(String messageWaiting) {
		this.messageWaiting = messageWaiting;
	}

	/**
	 * @return the autoAnswer
	 */
	public String getAutoAnswer() {
		return autoAnswer;
	}

	/**
	 * @param autoAnswer the autoAnswer to set
	 */
	public void setAutoAnswer(String autoAnswer) {
		this.autoAnswer = autoAnswer;
	}

	/**
	 * @return the callerInfoClear
	 */
	public String getCallerInfoClear() {
		return callerInfoClear;
	}

	/**
	 * @param callerInfoClear the callerInfoClear to set
	 */
	public void setCallerInfoClear(String callerInfoClear) {
		this.callerInfoClear = callerInfoClear;
	}

	/**
	 * @return the vuStats
	 */
	public String getVuStats() {
		return vuStats;
	}

	/**
	 * @param vuStats the vuStats to set
	 */
	public void setVuStats(String vuStats) {
		this.vuStats = vuStats;
	}

	/**
	 * @return the qStats
	 */
	public String getqStats() {
		return qStats;
	}

	/**
	 * @param qStats the qStats to set
	 */
	public void setqStats(String qStats) {
		this.qStats = qStats;
	}

	/**
	 * @return the soInfo
	 */
	public String getSoInfo() {
		return soInfo;
	}

	/**
	 * @param soInfo the soInfo to set
	 */
	public void setSoInfo(String soInfo) {
		this.soInfo = soInfo;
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
     * Records call center status to persistent storage.
     */
    public void store() {

        Context appContext = App.context;

        SharedPreferences dbPref = appContext.getSharedPreferences("call_center_db", Context.MODE_PRIVATE);
        
        final SharedPreferences.Editor editor = dbPref.edit();
        editor.putString("callCenterStatusJson", this.toJsonString());
        // commit() is synchronous, so a following getFromStorage() sees this write.
        editor.commit();
    }
	
	/**
     * Loads the call center status from persistent storage.
     *
     * @return null if nothing is stored or parsing fails
     */
    public static CallCenterStatus getFromStorage() {

        try {
            Context appContext = App.context;

            SharedPreferences dbPref = appContext.getSharedPreferences("call_center_db", Context.MODE_PRIVATE);

            String callCenterStatusJson = dbPref.getString("callCenterStatusJson", null);
            // A missing key gives null, not an empty object.
            if (callCenterStatusJson != null) {

                Gson gson = new GsonBuilder().create();

                // Gson maps JSON keys to field names, so keys written by toJsonString must keep
                // matching the field names, qStats included.
                CallCenterStatus callCenterStatus = gson.fromJson(callCenterStatusJson, CallCenterStatus.class);

                return callCenterStatus;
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
			// JSONObject.put leaves out keys whose value is null, so unset fields do not appear in
			// the stored JSON and read back as null.
			jsonObject.put("agentID", agentID);
			jsonObject.put("currentMode", currentMode);
			jsonObject.put("pendingMode", pendingMode);
			jsonObject.put("directCAQ", directCAQ);
			jsonObject.put("interuptAuxThreshold", interuptAuxThreshold);
			jsonObject.put("logoutOverride", logoutOverride);
			jsonObject.put("skillID", skillID);
			jsonObject.put("skillLoggedIn", skillLoggedIn);
			jsonObject.put("nativeEntity", nativeEntity);
			jsonObject.put("logoutReason", logoutReason);
			jsonObject.put("logoutReasonLength", logoutReasonLength);
			jsonObject.put("auxReason", auxReason);
			jsonObject.put("auxReasonLength", auxReasonLength);
			jsonObject.put("mwiSameAsAgentId", mwiSameAsAgentId);
			jsonObject.put("messageWaiting", messageWaiting);
			jsonObject.put("autoAnswer", autoAnswer);
			jsonObject.put("callerInfoClear", callerInfoClear);
			jsonObject.put("vuStats", vuStats);
			jsonObject.put("qStats", qStats);
			jsonObject.put("soInfo", soInfo);
			jsonObject.put("sentTime", sentTime);
			jsonObject.put("sentTimeMilli", sentTimeMilli);

			return jsonObject.toString();

		} catch (Exception e) {
			
			Log.e(TAG, "Failed to convert object to JSON string", e);
		}
		
		// A null result here is stored by store() as a null string, which reads back as a missing
		// key.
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
