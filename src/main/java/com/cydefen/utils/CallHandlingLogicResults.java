/*
 * Carries the outcome of deciding how an outgoing call is routed: a numeric calling type, the
 * account to use, the original and processed digits, optional extras and intent, and flags for
 * business failure and alerts. Callers fill it through the setters and read it back through the
 * getters. Only the VoIP handoff setter derives one field from another, setting its flag from the
 * resource id.
 */
package com.cydefen.utils;

import android.content.Intent;
import android.os.Bundle;

/****
 * Calling type identifies cellular vs voip vs dataCall
 *
 */
public class CallHandlingLogicResults {

	/**
	 * Routing type code, read as a name through getCallRoutingTypeString; 0 (cellular) is the
	 * default.
	 */
	int callingType = 0;
	/**
	 * Boxed, so a setter call can store null; the getter then returns null, and unboxing that into
	 * an int would throw.
	 */
	Integer accountToUse = 0;
	
	String origDigits = null;
	String digits = null;
	Bundle bundle = null;
	boolean callRouted = false;
	Intent outgoingIntent = null;
	boolean businessFailed = false;
	boolean alertPersonal = false;
	boolean alertVoipCallHandoff = false;
	/**
	 * Only meaningful while alertVoipCallHandoff is true; only setAlertVoipCallHandoff writes it.
	 */
	int alertVoipCallHandoff_resourceId;
	boolean isBusinessCall = false; 
				
	@Override
    public String toString() {
		// Prints the routing code beside its name, but leaves out the bundle, the outgoing intent
		// and the VoIP handoff fields.
		StringBuilder sb = new StringBuilder(128);
		sb.append("CallHandlingLogicResults:");
		sb.append("\n" +"[callingType:" + callingType +"]");
		sb.append("\n" +"[callingTypeString:" + getCallRoutingTypeString(callingType) +"]");
		sb.append("\n" +"[accountToUse:" + accountToUse +"]");
		sb.append("\n" +"[origDigits:" + origDigits +"]");
		sb.append("\n" +"[digits:" + digits +"]");
		sb.append("\n" +"[callRouted:" + callRouted +"]");
		sb.append("\n" +"[businessFailed:" + businessFailed +"]");
		sb.append("\n" +"[alertPersonal:" + alertPersonal +"]");
        sb.append("\n" +"[isBusinessCall:" + isBusinessCall +"]");
		
		return sb.toString();
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public int getCallingType() {
		return callingType;
	}

	public void setCallingType(int callingType) {
		this.callingType = callingType;
	}

	public String getDigits() {
		return digits;
	}

	public void setDigits(String digits) {
		this.digits = digits;
	}

	public String getOrigDigits() {
		return origDigits;
	}

	public void setOrigDigits(String origDigits) {
		this.origDigits = origDigits;
	}

	public Integer getAccountToUse() {
		return accountToUse;
	}

	public void setAccountToUse(Integer accountToUse) {
		this.accountToUse = accountToUse;
	}

	public boolean isCallRouted() {
		return callRouted;
	}

	public void setCallRouted(boolean callRouted) {
		this.callRouted = callRouted;
	}

	public Intent getOutgoingIntent() {
		return outgoingIntent;
	}

	public void setOutgoingIntent(Intent outgoingIntent) {
		this.outgoingIntent = outgoingIntent;
	}

	public boolean isBusinessFailed() {
		return businessFailed;
	}

	public void setBusinessFailed(boolean businessFailed) {
		this.businessFailed = businessFailed;
	}

	public boolean isAlertPersonal() {
		return alertPersonal;
	}

	public void setAlertPersonal(boolean alertPersonal) {
		this.alertPersonal = alertPersonal;
	}

	/**
	 * A resource id of 0 means no alert: it clears the flag and leaves any earlier id stored. Any
	 * other value, e.g. 42, sets the flag and records 42.
	 */
	public void setAlertVoipCallHandoff(int resId) {
		if (resId == 0) {
			this.alertVoipCallHandoff = false;
		} else {
			this.alertVoipCallHandoff = true;
			this.alertVoipCallHandoff_resourceId = resId;
		}
	}

	public boolean isAlertVoipCallHandoff() {
		return alertVoipCallHandoff;
	}

	public int getAlertVoipCallHandoff_resourceId() {
		return alertVoipCallHandoff_resourceId;
	}

	public boolean isBusinessCall() {
		return isBusinessCall;
	}

	public void setBusinessCall(boolean isBusinessCall) {
		this.isBusinessCall = isBusinessCall;
	}

	/**
	 * Maps a routing code to a label, ignoring this object's own callingType; for example 3 gives
	 * "twoStage", and any value outside 0 to 4, such as -1 or 5, gives "unknown".
	 */
	public String getCallRoutingTypeString(int callingVal) {
		
		switch (callingVal) {
		case 0:
			return "cellular";
		case 1:
			return "voip";
		case 2:
			return "dataDial";
		case 3:
			return "twoStage";
		case 4:
			return "mobile_uc";
		}
		return "unknown";
	}
	
}
