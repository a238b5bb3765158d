/*
 * Holds a server reply about contact identity: the function name, a status text, a default
 * classification and a list of per-number entries. The successful flag is derived from the status
 * text when setStatus runs. getDefaultClassification turns the classification name into a numeric
 * code string.
 */
package com.cydefen.utils;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

public class CallIdentityResponse {
	private static final String THIS_FILE = "CallIdentityResponse";

	private String function;
	private String status;
	/**
	 * Holds either a name such as "business" or, once the getter has run, the code it was
	 * converted to.
	 */
	private String defaultClassification ="business";
	private boolean successful = false;

	private List<MultiLineData> data;


	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		// Case-insensitive substring test, so "Success" or "update successful" both set the flag;
		// a later status without the word leaves it true, since nothing here clears it.
		if (!TextUtils.isEmpty(status) && status.toLowerCase().contains("success")) {
			successful = true;
		}
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public List<MultiLineData> getData() {
		return data;
	}

	public void setData(List<MultiLineData> data) {
		this.data = data;
	}

	/**
	 * Accepts either a JSON array or a single object, which becomes a one-element list; unknown
	 * fields are skipped, and any parse failure is logged and leaves data null.
	 */
	public void setDataString(String dataString) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			MultiLineData[] concMLValues = mapper.readValue(dataString, MultiLineData[].class);
			List<MultiLineData> dataValues = Arrays.asList(concMLValues);
			this.data = dataValues;
		} catch (Exception e){
			Log.e(THIS_FILE, " Error: ", e);
			data=null;
		}

	}


	public String getDefaultClassification() {
		// Rewrites the field in place, so repeated calls return the same code: "Personal" becomes
		// "1", and a second call finds "1", matches no name and returns it unchanged. Null or
		// empty gives "0"; an unknown name is returned as given.
		if (!TextUtils.isEmpty(defaultClassification)) {
			if (defaultClassification.equalsIgnoreCase("ADMIN")) {
				defaultClassification = "2";
			} else if (defaultClassification.equalsIgnoreCase("BUSINESS")) {
				defaultClassification = "0";
			} else if (defaultClassification.equalsIgnoreCase("PERSONAL")) {
				defaultClassification = "1";
			}

		} else {
			defaultClassification = "0";
		}

		return defaultClassification;
	}

	public void setDefaultClassification(String defaultClassification) {
		this.defaultClassification = defaultClassification;
	}


	public String toString() {
		return toString(0);
	}

	/**
	 * The argument is not used; data is appended through its own toString only when present.
	 */
	public String toString(int t) {
		StringBuilder sb = new StringBuilder(128);

		sb.append("function:");
		sb.append(this.function);
		sb.append("\n");
		sb.append("status:");
		sb.append(this.status);
		sb.append("\n");

		if (data != null)
			sb.append(data.toString());


		return sb.toString();
	}
}
