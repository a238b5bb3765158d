/*
 * Handles the reply to a pilot-number lookup made before a call is placed. The constructor splits
 * the dialed digits into the part to dial and a pause or wait tail. onSuccess builds the final
 * number from the returned country code, user and that tail. It then either reports a failed data
 * dial when the policy is rte_direct or deny, or asks SipService to update the outgoing call and
 * starts the call intent after a configured delay through MyRunnable. onFailure follows a
 * temporary redirect with the same parameters and this listener. Other failures hide the floating
 * button and report either a policy denial or a failed dial for the original digits.
 */
package com.cydefen.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.normetix.service.OutgoingCall;
import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydefen.App;
import com.cydefen.floatingButton.FloatingButtonConstants;
import com.cydefen.network.AsyncClient;
import com.cydefen.network.AsyncHttpTask;
import com.cydefen.network.HttpResponseListener;
import com.cydefen.network.RequestParams;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class PilotDnResponseHandler extends HttpResponseListener {

    private RequestParams serviceParams = null;
    private static final String THIS_FILE = "PilotDnResponseHandler";
    /**
     * Digits as the user entered them, kept whole for the two-stage intent and the failure
     * reports.
     */
    private String origDigits = null;
    /**
     * Set only by parseDigitString; both stay null when the digits have no "," or ";".
     */
    public String digitsToDial = null;
    public String digitsToAppend = null;

    public PilotDnResponseHandler(RequestParams params, String digits) {
        serviceParams = params;
        origDigits = digits;
        parseDigitString(digits);

        background = false;
    }

    /**
     * Replaces the parameters re-posted when a redirect is followed.
     */
    public void updateParams(RequestParams params) {
        serviceParams = params;
    }

    /**
     * Splits the number at the first pause "," or wait ";" character. The tail, including the
     * separator, is appended after the pilot number. For example, "555,12" becomes "555" plus
     * ",12". A ";" at index 0 is ignored in favour of a ",", and used when there is none. Both fields
     * stay null when neither character is present.
     */
    private void parseDigitString(String number) {
        if (!TextUtils.isEmpty(number) && (number.contains(",") || number.contains(";"))) {
            int indexOfPause = number.indexOf(",");
            int indexOfSemiColon = number.indexOf(";");
            int endIndex = indexOfPause;
            // Trace "12,3;4": pause 2, semicolon 4, so 4 < 2 fails and the cut is at 2. For ";1,2"
            // the cut stays at the pause at 2, because a semicolon at 0 fails the outer test.
            if (indexOfSemiColon > 0 || indexOfPause == -1) {
                if (indexOfPause == -1 || indexOfSemiColon < indexOfPause) {
                    endIndex = indexOfSemiColon;
                } else {
                    endIndex = indexOfPause;
                }
            }

            // A separator at index 0, as in ",12", leaves digitsToDial empty and the whole string
            // as the tail.
            digitsToAppend = number.substring(endIndex);
            digitsToDial = number.substring(0, endIndex);
        }
    }

    // Callback when service invoke is successful
    public void onSuccess(int statusCode, Bundle response) {
        Log.e(THIS_FILE, "onSuccess..., " + statusCode);
        try {
            // Any exception in this method, including a missing key or malformed JSON, ends in the
            // empty catch at the end, so nothing is dialed or broadcast.
            JSONObject resp = new JSONObject(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT));
            String returnText = resp.getString("status");
            // A status text containing success anywhere counts; other replies are only logged.
            if (returnText.contains("success")) {

                // We can get the response here, parse it and use the response
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                PilotDnResponse finalDnValue = null;
                try {
                    // A DATA field that fails to map leaves finalDnValue null, and the reply is
                    // then ignored.
                    finalDnValue = objectMapper.readValue(resp.getString("DATA"), PilotDnResponse.class);
                } catch (Exception e) {
                    Log.e(THIS_FILE, "failed to get PilotDnResponse, ", e);
                }

                if (finalDnValue != null) {
                    PreferencesProviderWrapper prefsWrapper = new PreferencesProviderWrapper(App.context);

                    String userName = finalDnValue.getUser();

                    StringBuilder sb = new StringBuilder();
                    String validCC = "";
                    // The prefix preference, default +, is added only with a country code, e.g. CC
                    // 1, user 5551234 and tail ,22 give +15551234,22.
                    if (!TextUtils.isEmpty(finalDnValue.getCC())) {
                        validCC = prefsWrapper.getPreferenceStringValue("pref_tango_twoStage_prefix_key", "+");
                        sb.append(validCC);
                        sb.append(finalDnValue.getCC());
                    }
                    sb.append(userName);
                    if (!TextUtils.isEmpty(digitsToAppend)) {
                        sb.append(digitsToAppend);
                    }

                    Log.d(THIS_FILE, "Acme Telecom newDigits from dataDial: " + sb.toString());
                    // Either policy word sends the built number to the failed-dial broadcast after
                    // hiding the floating button; the policy extra is rte_direct in both cases.
                    if (finalDnValue.getPolicy().contains("rte_direct") || (finalDnValue.getPolicy().contains("deny"))) {

                        Intent intent = new Intent(FloatingButtonConstants.ACTION_HIDE);
                        intent.setPackage("com.cydefen");
                        // From API 26 the service is started as a foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            App.context.startForegroundService(intent);
                        } else {
                            App.context.startService(intent);
                        }

                        StringBuilder str = new StringBuilder();
                        str.append("tel:");
                        str.append(sb.toString());

                        Intent callIntent = new Intent("com.cydefen.phone.action.DATADIAL_FAILED", null);
                        callIntent.setPackage("com.cydefen");
                        callIntent.putExtra("policy", "rte_direct");
                        callIntent.setData(Uri.parse(str.toString()));
                        App.context.sendBroadcast(callIntent);
                    } else {
                        CallHandlingLogic callHandlingLogic = new CallHandlingLogic(null);

                        Intent i;
                        // A personal policy dials the built number directly; others build a
                        // two-stage intent that also carries the untouched original digits.
                        if (finalDnValue.getPolicy().contains("personal")) {
                            i = callHandlingLogic.buildTangoIntent(sb.toString());
                        } else {

                            // Using origDigits as we need not to process/modify callpilot number
                            i = callHandlingLogic.buildTangoTwoStageIntent(sb.toString(), origDigits);

                        }

                        // The built number is stored, and SipService is told to update the
                        // outgoing call with it and the original digits, before the call intent is
                        // posted.
                        OutgoingCall.ignoreNext = sb.toString();
                        Intent intent = new Intent("com.cydefen.service.SipService");
                        intent.setPackage(App.context.getPackageName());
                        intent.putExtra("updateOutgoing", true);
                        intent.putExtra("number", sb.toString());
                        intent.putExtra("origDigits", origDigits);
                        App.context.startService(intent);
                        MyRunnable worker = new MyRunnable(i);

                        int delay = prefsWrapper.getDataDialDelay();
                        Log.e(THIS_FILE, " delay new call " + delay);

                        // Runs on the Looper of the thread calling onSuccess, after the data-dial
                        // delay from preferences in milliseconds.
                        new Handler().postDelayed(worker, delay);
                    }

                }
            } else {
                Log.e(THIS_FILE, returnText);

            }
        } catch (Exception e) {
        }
    }

    public class MyRunnable implements Runnable {
        private Intent intent;

        public MyRunnable(Intent intent) {
            this.intent = intent;
        }

        /**
         * Permission is checked when the delayed call runs, not when it is scheduled; without
         * CALL_PHONE a permission-failure notification is shown instead.
         */
        public void run() {
            Log.e(THIS_FILE, " Sending new call");
            if (ContextCompat.checkSelfPermission(App.context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                App.context.startActivity(intent);
            } else {
                new SipNotifications(App.context).showNotificationPermissionFailure("Phone");
            }
        }
    }

    /**
     * Interface implemented by HTTP client to inform failure of service invoke
     *
     * @param errorCode    Error code
     * @param errorMessage Reason code
     */
    public void onFailure(int errorCode, String errorMessage, Bundle response) {
        Log.e(THIS_FILE, "Service Invoke Failure..., " + errorCode + " " + errorMessage);
        // A 307 is retried at the redirect address with the same parameters and this listener, so
        // its result comes back here. The method then returns without failure handling, even when
        // the address is empty. An exception while redirecting falls through to the failure
        // handling below.
        if (errorCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
            try {
                String redirect = response.getString(AsyncHttpTask.EXTRA_REDIRECT);
                Log.e(THIS_FILE, "Perform redirect : " + redirect);
                if (!TextUtils.isEmpty(redirect)) {

                    AsyncClient.getInstance().postCallpRedirect(redirect, serviceParams, this);
                } else {
                    Log.e(THIS_FILE, "Failed to get redirect address!");
                }
                return;
            } catch (Exception e) {
                Log.e(THIS_FILE, "Failed to invoke service ", e);
            }
        }
        // Every other failure first hides the floating button.
        Intent intent = new Intent(FloatingButtonConstants.ACTION_HIDE);
        intent.setPackage("com.cydefen");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.context.startForegroundService(intent);
        } else {
            App.context.startService(intent);
        }
        try {
            // With a nonzero code the error body is read; a reason containing Deny shows the
            // policy-denial notification and skips the failed-dial broadcast. A body that fails to
            // parse is logged, and the broadcast still follows.
            if (errorCode != 0) {
                JSONObject err = new JSONObject(response.getString(AsyncHttpTask.EXTRA_HTTP_RESULT));
                String reason = err.getString("reason");
                if (reason.contains("Deny")) {
                    new SipNotifications(App.context).showNotificationForPolicyDeny(origDigits, "Call");
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "Failed service request: ", e);
        }
        // Notify the failure in sending digits to application to be displayed
        StringBuilder str = new StringBuilder();
        str.append("tel:");
        str.append(origDigits);

        // Reports the original digits, tail included, as a tel: URI with no policy extra.
        Intent callIntent = new Intent("com.cydefen.phone.action.DATADIAL_FAILED", null);
        callIntent.setPackage("com.cydefen");
        callIntent.setData(Uri.parse(str.toString()));
        App.context.sendBroadcast(callIntent);
    }
}
