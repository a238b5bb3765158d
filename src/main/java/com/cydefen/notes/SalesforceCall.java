/*
 * Holds one logged CRM call and keeps it in the private "salesforce_db" SharedPreferences store as
 * one JSON string per call, keyed by its send time in milliseconds. toJsonString writes that row.
 * fromJsonString, removeCallFromList and lookupWithTaskId read rows back through Jackson and
 * ignore unknown keys. addCallToList and updateCallInList save the row, then post a notification
 * or broadcast REFRESH_SALESFORCE. sendDelete posts a delete to the CRM task endpoint; on failure
 * it stores an error message and posts a failure notification. Store and notification work goes
 * through App.context.
 */
package com.cydefen.notes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.api.SipUri;
import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydefen.App;
import com.cydefen.TangoConfigManager;
import com.cydefen.autoconfiguration.ConfigurationResponseHandler;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;
import com.cydefen.utils.TangoPhoneNumberUtils;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Salesforce call object
 * 
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SalesforceCall {

	private static final String THIS_FILE = "SalesforceCall";
	/**
	 * Starts at 0; removeCallFromList cancels a notification only when the stored row's id is
	 * above 0.
	 */
	private int notificationId;
	private String salesforceContact = null;
	/**
	 * Millisecond count kept as a string; it is the store key for this call's row, and the adapter
	 * parses it with Long.valueOf.
	 */
	private String sentTimeMilli = null;
	private String sentTime = null;
	private String firstName = null;
	private String sobjectName = null;
	private String lastName = null;
	private String phone = null;
	/**
	 * Cache filled by getDisplayPhone; toJsonString does not write it, so a record read back from
	 * the store computes it again.
	 */
	private String formattedPhone = null;
	private String taskId = null;
	private String callDurationInSeconds = null;
	private String note = null;
	private String subject = null;
	private String function = null;
	private String callType = null;
	private String whoId = null;
	private String errorMessage = null;

	public SalesforceCall() {
		notificationId=0;
	}

	public int getNotificationId() {
		return notificationId;
	}
	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}
	
	public String getSobjectName() {
		return sobjectName;
	}
	
	public void setSobjectName(String sobjectName) {
		this.sobjectName = sobjectName;
	}
	
	public String getSentTime() {
		return sentTime;
	}

	public void setSentTime(String sentTime) {
		this.sentTime = sentTime;
	}

	public String getCallDurationInSeconds() {
		// A null or empty duration reads as "0", which is the value sendDelete sends and the
		// adapter formats.
		return TextUtils.isEmpty(callDurationInSeconds) ? "0" : callDurationInSeconds;
	}

	public void setCallDurationInSeconds(String callDurationInSeconds) {
		this.callDurationInSeconds = callDurationInSeconds;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getCallType() {
		// Only the exact lowercase "inbound" gives "Inbound"; null, "", "Inbound" or "outbound"
		// all give "Outbound".
		return TextUtils.isEmpty(callType) || !callType.equals("inbound") ? "Outbound" : "Inbound" ;     
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}
	
	public String getSalesforceContact() {
		return salesforceContact;
	}

	public void setSalesforceContact(String salesforceContact) {
		this.salesforceContact = salesforceContact;
	}

	public String getSentTimeMilli() {
		// Same "0" default; because this value is the store key, every row saved without a send
		// time lands under key "0" and replaces any earlier such row.
		return TextUtils.isEmpty(sentTimeMilli) ? "0" : sentTimeMilli;
	}

	public void setSentTimeMilli(String sentTimeMilli) {
		this.sentTimeMilli = sentTimeMilli;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isEditableName() {
		return true;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}
	
	/**
	 * Returns the cached value when there is one; otherwise it converts phone to E.164, asks
	 * SipUri for a display form, and falls back to the raw phone. Whatever it picks is cached, so
	 * a later setPhone does not change what this returns.
	 */
	public String getDisplayPhone() {
	    if (!TextUtils.isEmpty(formattedPhone)) {
	        return formattedPhone;
	    }
	    String e164 = TangoPhoneNumberUtils.getInstance().tangoE164(phone);
		String displayNumber = SipUri.getDisplayedSimpleContact(e164);
		if (!TextUtils.isEmpty(displayNumber)) {
		    formattedPhone = displayNumber;
		    return formattedPhone;
		}
		// If phone is null the cache stays empty, and TextUtils.isEmpty makes the next call
		// compute it again.
		formattedPhone = phone;
		return formattedPhone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getWhoId() {
		return whoId;
	}

	public void setWhoId(String whoId) {
		this.whoId = whoId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Reads the fields directly rather than the getters, so an unset duration or send time is
	 * written as absent, not "0". org.json drops a key whose value is put as null. whoId,
	 * salesforceContact and formattedPhone are never written. Returns null if building the object
	 * throws.
	 */
	public String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("sobjectName", sobjectName);
			json.put("firstName", firstName);
			json.put("lastName", lastName);
			json.put("phone", phone);
			json.put("taskId", taskId);
			json.put("callDurationInSeconds", callDurationInSeconds);
			json.put("note", note);
			json.put("sentTimeMilli", sentTimeMilli);
			json.put("sentTime", sentTime);
			json.put("subject", subject);
			json.put("function", function);
			json.put("callType", callType);
			json.put("errorMessage", errorMessage);
			json.put("notificationId", notificationId);
			return json.toString();
		} catch (Exception e) {
			Log.e(THIS_FILE, "Failed to convert object to JSON string", e);
		}
		return null;
	}
	
	/**
	 * Jackson fills the object through its setters; with FAIL_ON_UNKNOWN_PROPERTIES off, extra
	 * keys are skipped instead of failing. Malformed or null input is logged and gives null.
	 */
	public static SalesforceCall fromJsonString(String jsonString) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
					true);
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			return mapper.readValue(jsonString, SalesforceCall.class);
		} catch (Exception e) {
			Log.e(THIS_FILE, "Couldn't parse Salesforce firstName", e);
		}
		return null;
	}

	/**
	 * Sends the getter values (duration defaults to "0", the note goes out as "description") with
	 * taskId and function "delete". The request is asynchronous, and this method does not touch
	 * the local store.
	 */
	public void sendDelete() {
		try {
			JSONObject contact = new JSONObject();
			contact.put("sobjectName", getSobjectName());
			contact.put("firstName", getFirstName());
			contact.put("lastName", getLastName());

			JSONObject task = new JSONObject();
			task.put("callDurationInSeconds", getCallDurationInSeconds());
			task.put("description", getNote());

			RequestParams params = AsyncClient.getCallpDefaultParams();
			params.put("taskId", getTaskId());
			params.put("function", "delete");
			params.put("taskAttributes", task);
			params.put("salesforceContact", contact);
			// The same Dynamics flag that picks the toolbar title in SalesforceCallLogActivity
			// picks the endpoint here.
			String endpoint = TangoConfigManager.isDynamicsSupported() ? "/client/dynamics/task" : "/client/salesforce/task";
			AsyncClient.getInstance().postCallpService(endpoint, params, new HttpResponseListener(false) {
				@Override
				public void onSuccess(int statusCode, Bundle response) {
					Log.e(THIS_FILE, "Success Delete Salesforce");
				}
				
				@Override
				public void onFailure(int statusCode, final String errorMsg, final Bundle response) {
					Log.e(THIS_FILE, "Failed Delete Salesforce : " + errorMsg);
					Log.e(THIS_FILE, "Failed Delete Salesforce : " + response);
					try {
						// "error" is read first, then "errorMessage"; a body that fails to parse
						// leaves errorMessage unchanged. The failure notification still follows.
						JSONObject jsonResponse = new JSONObject(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT));
						String error = jsonResponse.optString("error");
						if (!TextUtils.isEmpty(error)) {
							error += " - ";
						} else {
							error = jsonResponse.optString("errorMessage");
							if (!TextUtils.isEmpty(error)) {
								error += " - ";
							}
						}
						// Example: a body {"error":"expired"} gives "expired - Only local copy
						// removed"; a body with neither key gives "Only local copy removed".
						error += "Only local copy removed";
						setErrorMessage(error);
					} catch (Exception e) {
						Log.e(THIS_FILE, "Failed to get error message : ", e);
					}
					// Runs after setErrorMessage so the notification's JSON carries the message,
					// and runs even when reading the body threw.
					failureNotification();
					// On HTTP 500 the client configuration is also fetched again from
					// /tangoClientConfig and handed to ConfigurationResponseHandler.
					if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
						AsyncClient.getInstance().getMobileAssistantService("/tangoClientConfig", 
								AsyncClient.getDefaultParams(), new ConfigurationResponseHandler());
					}
				}
			});
		} catch (Exception e) {
			// Reached when building the JSON or params throws; nothing is sent in that case.
			Log.e(THIS_FILE, "Failed to build parameters", e);
		}
	}

	public void updateCallInList() {
		SharedPreferences dbCall = App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE);
		// commit writes synchronously, so the row is stored before the refresh broadcast reaches
		// list views.
		dbCall.edit().putString(getSentTimeMilli(), toJsonString()).commit();
		Intent intent = new Intent("com.cydefen.action.REFRESH_SALESFORCE");
		LocalBroadcastManager.getInstance(App.context).sendBroadcast(intent);
	}

	public void addCallToList() {
		SharedPreferences dbCall = App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE);
		// Saves under the same key rule as updateCallInList, but announces the call with a
		// notification instead of a broadcast.
		dbCall.edit().putString(getSentTimeMilli(), toJsonString()).commit();
		SipNotifications notificationClass = new SipNotifications(App.context);
		notificationClass.showNotificationForSalesforce(toJsonString());
	}
	
	public void failureNotification() {
		SipNotifications notificationClass = new SipNotifications(App.context);
		// The notification gets the current JSON, including any errorMessage set by sendDelete.
		notificationClass.showNotificationSalesforceFailure(toJsonString());
	}


	/**
	 * Parses every stored row and deletes each one whose taskId matches, cancelling its
	 * notification first when it has one. The key removed is the parsed row's own sentTimeMilli.
	 * Rows that fail to parse are logged and kept.
	 */
	public void removeCallFromList() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(
				DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
				true);
		mapper.configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		SharedPreferences dbCall = App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE);
		Collection<?> rows = dbCall.getAll().values();
		for (Object row : rows) {
			try {
				SalesforceCall call = mapper.readValue((String) row, SalesforceCall.class);
				if (getTaskId().equals(call.getTaskId())) {
					if (call.getNotificationId() > 0) {
						SipNotifications notificationClass = new SipNotifications(App.context);
						notificationClass.cancelSalesforce(call.getNotificationId());
					}
					dbCall.edit().remove(call.getSentTimeMilli()).commit();
				}				
			} catch (Exception e) {
				Log.e(THIS_FILE, "Failed to get SalesforceCall object", e);
			}
		}
	}
	
	/**
	 * Returns the first parsed row whose taskId matches, or null when none match. If several rows
	 * share a task id, which one is returned depends on the map's iteration order. Rows that fail
	 * to parse are logged and skipped.
	 */
	public static SalesforceCall lookupWithTaskId(String taskId) {
		SalesforceCall call = null;
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(
				DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
				true);
		mapper.configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		SharedPreferences dbCall = App.context.getSharedPreferences("salesforce_db", Context.MODE_PRIVATE);
		Collection<?> rows = dbCall.getAll().values();
		for (Object row : rows) {
			try {
				call = mapper.readValue((String) row, SalesforceCall.class);
				if (taskId.equals(call.getTaskId())) {
					return call;
				}				
			} catch (Exception e) {
				Log.e(THIS_FILE, "Failed to get SalesforceCall object", e);
			}
		}
		return null;
	}

}
