/*
 * Holds the mutable state of one in-progress call: its identifiers, dialled digits, name, call
 * type, and its rejected, recording and VoIP flags. Other code reads and writes this state through
 * plain getters and setters. It can render the state as a JSON string with org.json, or as
 * newline-separated text for logging. Callers such as the response handler look an object up,
 * change a flag and store it back; nothing here is synchronized.
 */
package com.cydefen.ui.midcall;

import com.normetix.utils.Log;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.json.JSONObject;

/**
 * The Jackson annotation omits null fields only when Jackson serializes this class. toJsonString
 * below builds its JSON with org.json, so the annotation does not affect it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MidCallObject {
	private static final String THIS_FILE = "MidCallObject";
	/**
	 * An unset timestamp stays at Java's default of 0, and toJsonString writes that 0 rather than
	 * omitting it.
	 */
	private long timestamp;
	private String digits = null;
	private String name = null;
	private String corrId = null;
	private String svcCorrId = null;
	private String callType = null;
	/**
	 * All flags start false, so a fresh object reports a call that is not rejected, not recording
	 * and not VoIP until a setter changes that.
	 */
	private boolean rejected = false;
	private boolean recording = false;
	private boolean controlRecording = false;
	private boolean recordingStopped = false;
	private boolean voip = false;

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public String getDigits() {
		return digits;
	}

	public void setDigits(String digits) {
		this.digits = digits;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCorrId() {
		return corrId;
	}

	public void setCorrId(String corrId) {
		this.corrId = corrId;
	}
	
	public String getSvcCorrId() {
		return svcCorrId;
	}

	public void setSvcCorrId(String svcCorrId) {
		this.svcCorrId = svcCorrId;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isControlRecording() {
		return controlRecording;
	}

	public void setControlRecording(boolean controlRecording) {
		this.controlRecording = controlRecording;
	}

	public boolean isRecordingStopped() {
		return recordingStopped;
	}

	public void setRecordingStopped(boolean recordingStopped) {
		this.recordingStopped = recordingStopped;
	}

	public boolean isVoip() {
		return voip;
	}

	public void setVoip(boolean voip) {
		this.voip = voip;
	}

	/**
	 * Builds a new JSONObject on each call. With org.json, putting a null value removes the key,
	 * so unset string fields such as name are absent, while the timestamp and every boolean are
	 * always present. Any exception is logged and null is returned, so callers must handle a null
	 * result.
	 */
	public String toJsonString() {
		try {
			JSONObject midCall = new JSONObject();
			midCall.put("digits", digits);
			midCall.put("name", name);
			midCall.put("corrId", corrId);
			midCall.put("svcCorrId", svcCorrId);
			midCall.put("timestamp", timestamp);
			midCall.put("rejected", rejected);
			midCall.put("callType", callType);
			midCall.put("recording", recording);
			midCall.put("controlRecording", controlRecording);
			midCall.put("recordingStopped", recordingStopped);
			midCall.put("voip", voip);
			return midCall.toString();
		} catch (Exception e) {
			Log.e(THIS_FILE, "Failed to convert object to JSON string", e);
			return null;
		}
	}

	public boolean isRejected() {
		return rejected;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}
	
	/**
	 * Delegates with indent level 0.
	 */
	@Override
	public String toString() {
		return this.toString(0);
	}

	/**
	 * The output does not depend on indentLevel. Each field is written as "key:value" on its own
	 * line, and a null string appears as the text "null", e.g. "digits:null".
	 */
	public String toString(int indentLevel) {
		StringBuilder buff = new StringBuilder(128);
		buff.append("callType:").append(callType).append("\n");
		buff.append("digits:").append(digits).append("\n");
		buff.append("name:").append(name).append("\n");
		buff.append("corrId:").append(corrId).append("\n");
		buff.append("svcCorrId:").append(svcCorrId).append("\n");
		buff.append("timestamp:").append(timestamp).append("\n");
		buff.append("recording:").append(recording).append("\n");
		buff.append("controlRecording:").append(controlRecording).append("\n");
		buff.append("recordingStopped:").append(recordingStopped).append("\n");		
		buff.append("voip:").append(voip).append("\n");
		return buff.toString();
	}
}
