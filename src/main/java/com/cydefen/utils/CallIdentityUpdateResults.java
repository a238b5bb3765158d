/*
 * Sends one contact-identity request to the server and, as its own HTTP response handler,
 * processes the reply. The constructor fixes the action, name, digits and requested identity;
 * sendRequestToServer builds the parameters and posts them with this object as callback, after
 * which onSuccess or onFailure runs. On success the reply is parsed into CallIdentityResponse and
 * applied to the call log or the identity list. On failure of a set or override the requested
 * identity is flipped and written to the call log or the preferences. Any result message is shown
 * as a toast after a delay.
 */
package com.cydefen.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normetix.api.SipManager;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydefen.App;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.BaseHttpResponseHandler;
import com.cydefen.network.RequestParams;

import java.util.List;

public class CallIdentityUpdateResults extends BaseHttpResponseHandler {
	private static final String THIS_FILE = "CallIdentityUpdateResults";
	boolean debug = false;

	private String reqDigits = null;
	private String reqIdentity = null;
	private String reqAction = null;
	private String reqName = null;
	private String message = null;
	/**
	 * True only when constructed with "callLogSet"; onFailure then leaves the call log as it is.
	 */
	private boolean setFromCall = false; // update collected from a call

	/**
	 * action must not be null. "callLogSet" is sent as a plain "set" but remembered through
	 * setFromCall; every other action passes through unchanged.
	 */
	public CallIdentityUpdateResults(String action, String name, String digits, String identity) {
		super();
		this.reqDigits = digits;

		if (action.equals("callLogSet")) {
			this.reqAction = "set";
			setFromCall = true;
		}
		else {
			this.reqAction = action;
			setFromCall = false;
		}

		this.reqIdentity = identity;
		this.reqName = name;


	}

	public void sendRequestToServer() {
		String normalizedDigits = null;

		if ((reqDigits != null) && (!reqDigits.isEmpty())) {

			// Normalization runs only for non-empty digits. When it yields null, the raw digits
			// are sent as the contact instead; with no digits at all, no contact parameter is
			// added.
			normalizedDigits = TangoPhoneNumberUtils.getInstance().tangoE164noPlus(this.reqDigits);

			if (debug){
				Log.d(THIS_FILE, "tangoE164noPlus " + normalizedDigits);
			}

			if (!TextUtils.isEmpty(normalizedDigits)) {
				// Always have beginning + replaced, this mirrors the multiline calls
				normalizedDigits = normalizedDigits.replace("+", "");
			}
		}

		RequestParams params = AsyncClient.getCallpDefaultParams();

		params.put("function", this.reqAction);

		if (normalizedDigits != null) {
			params.put("contact", normalizedDigits);
		} else if (!TextUtils.isEmpty(this.reqDigits)) {
			params.put("contact", this.reqDigits);
		}



		// Only set and override carry an identity, so reqIdentity must be non-null for them or the
		// string switch throws. "1" maps to personal, "0" to business and "2" to remove; anything
		// else is sent as business.
		if (this.reqAction.equals("set") || this.reqAction.equals("override")) {

			switch (this.reqIdentity){
				case "1": {
					params.put("identity", "personal");
					break;
				}
				case "0": {
					params.put("identity", "business");
					break;
				}
				case "2": {
					params.put("identity", "remove");
					break;
				}
				default:
					params.put("identity", "business");
					break;
			}


		}

		if (this.reqAction.equals("set")) {
			/****
			 * Show updating message
			 */
			TangoCallLogUtils.getInstance().showToast("Updating Identity....");
			// Clears the inherited background flag only for set requests, the same case that shows
			// the progress toast.
			background = false;
		}

		// Override goes to the mobile assistant service and every other action to the callp
		// service; both use the same path and this handler.
		if (this.reqAction.equals("override")){
			AsyncClient.getInstance().postMobileAssistantService("/client/postContact", params, this);
		} else {
			AsyncClient.getInstance().postCallpService("/client/postContact", params, this);
		}

	}

	public void onSuccess(int httpStatus, Bundle response) {
		CallIdentityResponse callIdRes = new CallIdentityResponse();
		if (debug){
			Log.e(THIS_FILE,"onSuccess..." +httpStatus);
		}

		if (debug){
			Log.e(THIS_FILE,"onSuccess..." +response);
		}

		try {

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// If the reply fails to parse, the empty response keeps a status lacking "success".
			// isSuccessful then stays false, and that status becomes the failure text below.
			try {
				callIdRes = mapper.readValue(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT), CallIdentityResponse.class);
				if (debug){
					Log.d(THIS_FILE, "callIdentityResponse : \n" + callIdRes);
				}
			} catch (Exception ex){
				callIdRes.setStatus("Failed update, server error");
				Log.e(THIS_FILE,"failed to get callIdentityResponse, ",ex);
			}

			if (callIdRes.isSuccessful()) {

				if (this.reqAction.equals("override")) {

					// The server's default classification decides the shown text: code "1" reads
					// personal, any other code business.
					this.reqIdentity = callIdRes.getDefaultClassification();
					String showVal = "business";
					if (this.reqIdentity.equals("1")) {
						showVal = "personal";
					}

					Intent intent = new Intent("com.cydefen.ui.action.REFRESH_TABS");
					intent.putExtra("message", "Identity successfully set as "+showVal);
					LocalBroadcastManager.getInstance(App.context)
							.sendBroadcast(intent);
				}

				// A reply without a function throws here and falls into the outer catch, which
				// logs it; the message block at the end still runs.
				if (callIdRes.getFunction().equals("set")) {
					// Server will have provided a normalized slot.
					// Send through original digits to match digits in Android's CallLogs
					callIdRes.getData().get(0).digits.setAsReceived(reqDigits);
					TangoCallLogUtils.getInstance().updateIdentityForDigitData(callIdRes.getData().get(0),true);

					String showVal = this.reqName;
					if (TextUtils.isEmpty(this.reqName)) {
						showVal = this.reqDigits;
					}

					// For example, with no name and digits 5551234 the text starts "5551234
					// successfully set as", followed by the first entry's identity string.
					message = showVal + " successfully set as " + callIdRes.getData().get(0).getIdentityString();
				}

				if (callIdRes.getFunction().equals("getall") || callIdRes.getFunction().equals("getp")
						|| callIdRes.getFunction().equals("getb")) {

					if (callIdRes.getFunction().equals("getall")) {
						/***
						 * Only delete the previous list on getall.  Partial updates are only for the incremental loads.
						 */
						App.context.getContentResolver().delete(SipManager.IDENTITYLIST_URI, null, null);

						PreferencesProviderWrapper prefProviderWrapper = new PreferencesProviderWrapper(App.context);
						String identitySetting = prefProviderWrapper.getPreferenceStringValue(
								"tango_identity_setting"
								,"0");

						if (identitySetting.equals("2")){
							String accountType = prefProviderWrapper.getPreferenceStringValue(
									"pref_tango_account_type_key"
									, "");
							if (accountType.equals("PERSONAL")){
								/***
								 * TODO : new development.
								 * Need storage for IongDB holding pen for unknown values.
								 * Can now set the values appropriately.
								 */
							}
						} else if (identitySetting.equals("1")){
							/****
							 * TODO : new development.
							 * Need storage for IongDB holding pen for unknown values.
							 * Can now set the values appropriately.
							 */
						}
					}

					// Each returned entry is applied to the call log through
					// updateIdentityListData.
					if (callIdRes.getData() != null) {
						updateIdentityListData(callIdRes.getData());
					}

				}

			} else {
				String failMessage = "Failed to connect with server";
				if (!TextUtils.isEmpty(callIdRes.getStatus())) {
					failMessage = callIdRes.getStatus();
				}

				if (this.reqAction.equals("set")) {
					String showVal = this.reqName;
					if (TextUtils.isEmpty(this.reqName)) {
						showVal = this.reqDigits;
					}

					message = "Set Identity Failed for " + showVal + " , " + failMessage;
					Log.e(THIS_FILE, "Failed Identity update for : " + showVal + ", " + callIdRes.getStatus());

					// The flip maps "0" to "1" and everything else, including "2", to "0"; that
					// opposite value is then written for the number, so a failed request for "1"
					// writes 0.
					if (this.reqIdentity.equals("0")) {
						this.reqIdentity = "1";
					} else {
						this.reqIdentity = "0";
					}

					// Call Log
					TangoCallLogUtils.getInstance().updateIdentityForNumber(this.reqDigits, Integer.valueOf(this.reqIdentity), true);
				}
			}

		}catch(Exception e){
			// Catches anything thrown while handling the reply, such as an empty data list after a
			// set; the message block below still runs afterwards.
			Log.e("Identity", "Error parsing data " + e.toString());
		}

		if (message != null) { // Show Toast to result
			try {
				CountDownTimer toastDTM;
				// A single 2500 ms interval fires onFinish once, so the toast appears about 2.5
				// seconds after the reply; message is read at that moment, not when the timer is
				// built.
				toastDTM = new CountDownTimer(2500, 2500) {
					public void onFinish() {
						// When timer is finished, execute our code
						TangoCallLogUtils.getInstance().showToast(message);
					}

					public void onTick(long millisUntilFinished) {
						// Do nothing, just let it tick
					}
				};
				toastDTM.start();
			}catch (Exception ex){
				Log.e(THIS_FILE,"Failed to show identity switch " + ex);
			}

		}

	}

	/**
	 * Runs when the request itself fails. Only set and override react; other actions are just
	 * logged.
	 */
	public void onFailure(int statusCode, String error, Bundle headers)	{
		Log.e(THIS_FILE,"Service Invoke Failure..., " +statusCode);

		if (this.reqAction.equals("set")) {
			String showVal = this.reqName;
			String failMess = error;
			// A null error falls back to the generic connection text, so the message never shows
			// "null" as the reason.
			if (failMess == null) {
				failMess = "Failed to connect with server";
			}
			if (TextUtils.isEmpty(this.reqName)) {
				showVal = this.reqDigits;
			}
			message = "Set Identity Failed for " + showVal + " , " + failMess;
			try {

				CountDownTimer toastDTM;
				toastDTM = new CountDownTimer(2500, 2500) {
					public void onFinish() {
						// When timer is finished, execute our code
						TangoCallLogUtils.getInstance().showToast(message);
					}

					public void onTick(long millisUntilFinished) {
						// Do nothing, just let it tick
					}
				};
				toastDTM.start();
			}catch (Exception ex){
				Log.e(THIS_FILE,"Failed to show identity switch " + ex);
			}

			// When the request came from a call, the identity is not written back to the call log.
			if (!this.setFromCall) {

				if (this.reqIdentity.equals("0")) {
					this.reqIdentity = "1";
				} else {
					this.reqIdentity = "0";
				}

				TangoCallLogUtils.getInstance().updateIdentityForNumber(this.reqDigits, Integer.valueOf(this.reqIdentity), true);
			}
		}
		/***
		 * On Override failure, reset back to the original setting.
		 */
		else if (this.reqAction.equals("override")){
			// The shown text names the identity that failed: "1" reads personal, anything else
			// business. The flip that follows stores the opposite code in the preference.
			String identity = "business";
			if (this.reqIdentity.equals("1")) {
				identity = "personal";
			}

			if (this.reqIdentity.equals("0")) {
				this.reqIdentity = "1";
			} else {
				this.reqIdentity = "0";
			}

			/***
			 * Switch the default setting back to the previous setting
			 */
			PreferencesProviderWrapper prefProviderWrapper  = new PreferencesProviderWrapper(App.context);
			prefProviderWrapper.setPreferenceStringValue("tango_identity_setting", this.reqIdentity);

			Intent intent = new Intent("com.cydefen.ui.action.REFRESH_TABS");
			intent.setPackage("com.cydefen");
			intent.putExtra("message", "Failed to set Identity as "+identity);
			LocalBroadcastManager.getInstance(App.context)
					.sendBroadcast(intent);

		}
	}

	/**
	 * Applies entries in list order, one call per entry.
	 */
	private void updateIdentityListData(List<MultiLineData> data) {
		for (int x = 0; x < data.size(); x++) {
			TangoCallLogUtils.getInstance().updateIdentityForDigitData(data.get(x),true);
		}
	}

}
