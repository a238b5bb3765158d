package com.cydefen.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;

/**
 * Null string fields are left out when Jackson serializes this object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationHeaderValues {

	private String index = null;
	private String screenType = null;
	private String callType = null;
	private String identity = null;
	private String restrict = null;
    /**
     * Kept in step with restrict by setRestrict, but setBoolRestrict can change it alone, so the
     * two may disagree.
     */
    private boolean b_restrict = false;
	private String termType = null;
	private String avayaCmAlertType = null;
	private String callStatus = null;
	private String completionCode = null;
	private String sentTimeMilli = null;
	
	public NotificationHeaderValues() {
        // Starts from the app's business-only setting, read through App.context, so that context
        // must be set before any instance is built.
        b_restrict =  TangoConfigManager.isBusinessOnly(App.context);
	}

	/**
	 * @return the index
	 */
	public String getIndex() {
		return index;
	}
    
	/**
	 * @param index the index to set
	 */
	public void setIndex(String index) {
		this.index = index;
	}

	/**
	 * @return the screenType
	 */
	public String getScreenType() {
		return screenType;
	}
    
	/**
	 * @param screenType the screenType to set
	 */
	public void setScreenType(String screenType) {
		this.screenType = screenType;
	}

	/**
	 * @return the callType
	 */
	public String getCallType() {
		return callType;
	}
    
	/**
	 * @param callType the callType to set
	 */
	public void setCallType(String callType) {
		this.callType = callType;
	}

	/**
	 * @return the identity
	 */
	public String getIdentity() {
		return identity;
	}
    
	/**
	 * @param identity the identity to set
	 */
	public void setIdentity(String identity) {
		this.identity = identity;
	}

	/**
	 * @return the callStatus
	 */
	public String getCallStatus() {
		return callStatus;
	}
    
	/**
	 * @param callStatus the callStatus to set
	 */
	public void setCallStatus(String callStatus) {
		this.callStatus = callStatus;
	}


	/**
	 * @return the restrict
	 */
	public String getRestrict() {
		return restrict;
	}
    
	/**
	 * @param restrict the restrict to set
	 */
	public void setRestrict(String restrict) {
		// restrict must not be null here, or the compare below throws NullPointerException after
		// the field was already assigned. Only "active", ignoring case, gives true.
		this.restrict = restrict;
        // update the boolean value too
        this.b_restrict = restrict.compareToIgnoreCase("active") == 0;
	}

	/**
	 * @return the restrict
	 */
	public boolean getBoolRestrict() { return b_restrict; }

	/**
	 * @param value the restrict to set
	 */
    public void setBoolRestrict(boolean value) {
        this.b_restrict = value;
    }   

	/**
	 * @return the termType
	 */
	public String getTermType() {
		return termType;
	}
    
	/**
	 * @param termType the termType to set
	 */
	public void setTermType(String termType) {
		this.termType = termType;
	}

	/**
	 * @return the avayaCmAlertType
	 */
	public String getAvayaCmAlertType() {
		return avayaCmAlertType;
	}
    
	/**
	 * @param avayaCmAlertType the avayaCmAlertType to set
	 */
	public void setAvayaCmAlertType(String avayaCmAlertType) {
		this.avayaCmAlertType = avayaCmAlertType;
	}

	/**
	 * @return the completionCode
	 */
	public String getCompletionCode() {
		return completionCode;
	}
    
	/**
	 * @param completionCode the completionCode to set
	 */
	public void setCompletionCode(String completionCode) {
		this.completionCode = completionCode;
	}

	/**
	 * @return the sentTimeMilli
	 */
	public String getSentTimeMilli() {
		return sentTimeMilli;
	}
    
	/**
	 * @param time the sentTimeMilli to set
	 */
	public void setSentTimeMilli(String time) {
		this.sentTimeMilli = time;
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * flags is not used. The boolean restrict is not printed, only the string form.
	 */
	public String toString(int flags) {
		StringBuilder stringBuf = new StringBuilder(128);

		stringBuf.append("index:").append(index).append("\n");
		stringBuf.append("screenType:").append(screenType).append("\n");
		stringBuf.append("callType:").append(callType).append("\n");
		stringBuf.append("identity:").append(identity).append("\n");	
		stringBuf.append("restrict:").append(restrict).append("\n");
		stringBuf.append("termType:").append(termType).append("\n");
		stringBuf.append("callStatus:").append(callStatus).append("\n");
		stringBuf.append("avaya-cm-alert-type:").append(avayaCmAlertType).append("\n");
		stringBuf.append("completionCode:").append(completionCode).append("\n");
		stringBuf.append("sentTimeMilli:").append(sentTimeMilli).append("\n");

		return stringBuf.toString();
	}
	
	
}
