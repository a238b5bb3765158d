/*
 * Holds two correlation ids and two recording flags taken from server response headers, with plain
 * getters and setters and a text form with one line per field.
 */
package com.cydefen.utils;

import com.fasterxml.jackson.annotation.JsonInclude;

/***
 * This class defines the values put into the response headers by the server.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CorrIdHeaderValues {

	/**
	 * With NON_NULL inclusion, a null id is left out when Jackson writes this object; the booleans
	 * are always written.
	 */
	private String corrId = null;
	private String svcCorrId = null;
	private boolean recording = false;
	private boolean controlRecording = false;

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


	public String toString() {
		return toString(0);
	}

	/**
	 * The argument is not used; all four fields appear, each on its own line, with a null id
	 * printed as "null".
	 */
	public String toString(int t) {
		StringBuilder sb = new StringBuilder(128);

		sb.append("corrId:");
		sb.append(this.corrId);
		sb.append("\n");

		sb.append("svcCorrId:");
		sb.append(this.svcCorrId);
		sb.append("\n");

		sb.append("recording:");
		sb.append(this.recording);
		sb.append("\n");

		sb.append("controlRecording:");
		sb.append(this.controlRecording);
		sb.append("\n");

		return sb.toString();
	}
	
}
