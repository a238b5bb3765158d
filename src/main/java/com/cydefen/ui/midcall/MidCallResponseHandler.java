/*
 * Receives the outcome of an HTTP request that invoked a mid-call service, named by a key such as
 * "cancel_rec" or "blind_xfer", and tells the user by toast whether it worked. For the
 * stop-recording service it also finds the call in ActiveCallsUtils by the svcCorrId of the
 * original request params. It then writes back the call's recordingStopped flag: true on success,
 * false on any failure. A 307 response is retried at the redirect address with the same params and
 * this same handler, so the retry's outcome arrives here too.
 */
package com.cydefen.ui.midcall;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.normetix.utils.Log;
import com.cydefen.App;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;
import com.cydefen.utils.ActiveCallsUtils;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class MidCallResponseHandler extends HttpResponseListener {

	private static final String THIS_FILE = "MidCallResponseHandler";

	private String invokingService = null;
	private RequestParams serviceParams = null;

	/**
	 * The params must be the ones sent with the request, because they are reused for the redirect
	 * and supply the svcCorrId for the call lookup.
	 */
	public MidCallResponseHandler(RequestParams params, String invokingService) {
		this.invokingService = invokingService;
		serviceParams = params;
		background = false;
	}

	@Override
	public void onSuccess(int responseCode, Bundle result) {
		Log.e(THIS_FILE, "onSuccess..." + invokingService + ", " + result);
		
		String friendlyName = getServiceFriendlyName();
		
		try {
			// The body is read as a JSON object holding a "status" string. Malformed JSON or a
			// missing status throws, and the exception is only logged: no toast is shown and no
			// flag changes.
			JSONObject response = new JSONObject(result.getString(AsyncHttpTask.EXTRA_HTTP_RESULT));

			String status = response.getString("status");
			// This is a substring test, so any status containing "success" counts, not only an
			// exact match.
			if (status.contains("success")) {
				if (!TextUtils.isEmpty(invokingService) && invokingService.equals("cancel_rec")) {
					MidCallObject mcObject = ActiveCallsUtils.getInstance().findCallBySvcCorrId(serviceParams.getStringValue("svcCorrId"));
					if (mcObject != null) {
						mcObject.setRecordingStopped(true);
						ActiveCallsUtils.getInstance().updateCall(mcObject);
					}
				}
				Toast.makeText(App.context, friendlyName+" requested ", Toast.LENGTH_SHORT).show();
			} else {
				if (!TextUtils.isEmpty(invokingService) && invokingService.equals("cancel_rec")) {
					MidCallObject mcObject = ActiveCallsUtils.getInstance().findCallBySvcCorrId(serviceParams.getStringValue("svcCorrId"));
					if (mcObject != null) {
						mcObject.setRecordingStopped(false);
						ActiveCallsUtils.getInstance().updateCall(mcObject);
					}
				}
				Toast.makeText(App.context, friendlyName+" request failed! "+status, Toast.LENGTH_LONG).show();
				Log.e(THIS_FILE, friendlyName+" : "+status);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Failed to invoke service "+friendlyName+", ", e);
		}
	}

	@Override
	public void onFailure(int responseCode, String failureMessage, Bundle result) {
		Log.e(THIS_FILE, "Service Invoke Failure..." + invokingService + ", " + responseCode + " " + result);
		
		try {
			// Only 307 is treated as a redirect. Every other code, including other 3xx codes,
			// takes the failure branch below.
			if (responseCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
				String redirectAddress = result.getString(AsyncHttpTask.EXTRA_REDIRECT);
				Log.e(THIS_FILE, "Perform redirect : " + redirectAddress);
				if (!TextUtils.isEmpty(redirectAddress)) {
					// Passing this handler as the listener routes the retried request's result
					// back into onSuccess or onFailure here.
					AsyncClient.getInstance().postCallpRedirect(redirectAddress, serviceParams, this);
				} else {
					Log.e(THIS_FILE, "Failed to get redirect address!");
				}
			} else {
				// Resets recordingStopped to false for a stop-recording request, matching the
				// failed-status branch in onSuccess.
				if (!TextUtils.isEmpty(invokingService) && invokingService.equals("cancel_rec")) {
					MidCallObject mcObject = ActiveCallsUtils.getInstance().findCallBySvcCorrId(serviceParams.getStringValue("svcCorrId"));
					if (mcObject != null) {
						mcObject.setRecordingStopped(false);
						ActiveCallsUtils.getInstance().updateCall(mcObject);
					}
				}
				Toast.makeText(App.context, getServiceFriendlyName()+" request failed! "+failureMessage, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Maps known service keys to user-facing labels, e.g. "blind_xfer" becomes "Transfer" and
	 * "cancel_rec" becomes "Stop Recording". An unknown key is returned unchanged. A null key
	 * stays null, and the toasts' string concatenation then renders it as "null".
	 */
	private String getServiceFriendlyName() {
		String friendlyName = invokingService;
		if (!TextUtils.isEmpty(invokingService) && invokingService.equals("blind_xfer")) {
			friendlyName = "Transfer";
		}
		if (!TextUtils.isEmpty(invokingService) && invokingService.equals("move_to_desk")) {
			friendlyName = "Move call to desk";
		}
		if (!TextUtils.isEmpty(invokingService) && invokingService.equals("move_from_cellular")) {
			friendlyName = "Move call from cellular";
		}
		if (!TextUtils.isEmpty(invokingService) && invokingService.equals("reject_business_call")) {
			friendlyName = "Reject business call";
		}
		if (!TextUtils.isEmpty(invokingService) && invokingService.equals("cancel_rec")) {
			friendlyName = "Stop Recording";
		}
		return friendlyName;
	}
	
}
