/*
 * Decides, for each outgoing-call broadcast or in-app call request, whether the native cellular
 * call proceeds unchanged, is cancelled and routed through the app's SIP service, or is handed to
 * the app's own dialer. onReceive copies the intent, reads the number from the broadcast's result
 * data or the phone-number extra, then runs a chain of early-exit checks; for the native broadcast
 * most exits call setResultData to pass the number on. Calls that survive are either broadcast as
 * a route-choice request or given to placeCall, which stores a CallHandlingLogic result in the
 * shared results field and then starts SipService or continues on the personal line.
 * okToContinueCall and promptBusinessIdentityFailed may show an overlay dialog whose buttons later
 * read results, prefsWrapper and chooseRouteDialog, so those fields must be set before it appears.
 * The static ignoreNext string is shared by all instances, and this class only ever clears it.
 */
package com.normetix.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.UriUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.floatingButton.FloatingButtonConstants;
import com.cydefen.utils.CallHandlingLogic;
import com.cydefen.utils.CallHandlingLogicResults;
import com.cydefen.utils.CallIdentityUpdateResults;
import com.cydefen.utils.TangoCallLogUtils;
import com.cydefen.utils.TangoRegistrationUtils;

public class OutgoingCall extends BroadcastReceiver {

    /**
     * Rebuilt at the start of every onReceive and kept as a field because the dialog listeners
     * read and write preferences after onReceive has returned.
     */
    private PreferencesProviderWrapper prefsWrapper;
    /**
     * action can be rewritten to ACTION_NEW_OUTGOING_CALL for in-app call actions, while
     * origAction keeps the broadcast's real action for the multiline classification check.
     */
    String action;
    String origAction;
    /**
     * Result of the last CallHandlingLogic run; completeCallAsPersonal reads this field rather
     * than a parameter, so it must be assigned before that method runs.
     */
    CallHandlingLogicResults results = null;
    private static final String THIS_FILE = "Outgoing RCV";
    /**
     * Held as a field so the button and cancel listeners can find the checkbox in the dialog and
     * dismiss it.
     */
    private AlertDialog chooseRouteDialog = null;
    /**
     * Set true for explicit call actions so they bypass the integration-disabled check; it is
     * reset once that check has passed.
     */
    private boolean processCall = false;
    /**
     * Shared across instances; a call goes to cellular when this string contains the number, and
     * the test is a substring match, so "5551234" also matches a dialed "555".
     */
    public static String ignoreNext = "";
    private String phoneNumber = null;
    private boolean ignoreRewritingRules = false;
	private boolean isPhoneCall = true;
    /**
     * Lazily filled from the "acc_id" extra by getAccountToCallTo.
     */
    private Long accountToCallTo = null;
    private Boolean callAutomatically = null;
    private static final String SCHEME_IMTO = "imto";
    private static final String SCHEME_CSIP = "tango communicator";
    private static final String SCHEME_SMSTO = "smsto";
    private static final String SCHEME_TANGO = "tango communicator";
    private static final String AUTHORITY_CSIP = "tango communicator";
    /**
     * Authority of the intent's data URI, set by getPhoneNumber and becomes "messaging" for
     * messaging paths.
     */
    private String auth = null;
    /**
     * Copy of the received intent, read later through getIntent by placeCall, getPhoneNumber and
     * getAccountToCallTo.
     */
    private Intent mIntent = null;
    /**
     * True only for the ordered ACTION_NEW_OUTGOING_CALL broadcast, the only case where
     * setResultData can change or cancel the native call.
     */
    private boolean returnResult = false;
    /**
     * One-shot flag: placeCall clears it the first time it checks SIP account readiness.
     */
    private boolean startSip = false;
    private static Long gsmCallHandlerId = null;

    private Intent getIntent() {
        return mIntent;
    }

    private void logFirebaseEvent(String content_type_str) {
        // The same bundle is logged twice: first as an event named after the argument with just
        // the domain, then, with the content type added, as an "outgoing_call" event.
        Bundle bundle = new Bundle();
        bundle.putString("domain", TangoConfigManager.getDomain());
        FirebaseAnalytics.getInstance(App.context).logEvent(content_type_str, bundle);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type_str);
        FirebaseAnalytics.getInstance(App.context).logEvent("outgoing_call", bundle);
    }

    @Override
    public void onReceive(Context context, Intent aIntent) {
        prefsWrapper = new PreferencesProviderWrapper(context, false);
        // Working on a copy keeps the stored intent independent of the one the system delivered.
        mIntent = new Intent(aIntent);

        // Get the right action to check
        origAction = aIntent.getAction();
        action = origAction;

        // Get the number from extra provided by another app
        phoneNumber = getResultData();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = aIntent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        Log.d(THIS_FILE, "OutgoingCall onReceive action:" + action);
        Log.d(THIS_FILE, "phoneNumber :" + phoneNumber);

        // Reset per broadcast so a value from an earlier call handled by the same instance does
        // not carry over.
        returnResult = false;
        if( action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            returnResult = true;
            // SIP start-up is requested only when the VoIP setting reads "enabled", compared
            // without regard to case.
            startSip = new TangoRegistrationUtils(context).getVoIPEnabled().equalsIgnoreCase("enabled");
        }

        // After the app has been quit, the native call proceeds with whatever number the broadcast
        // already holds.
        if(prefsWrapper.getPreferenceBooleanValue("has_been_quit", false)) {
            // app has been quit, so skip processing
            if( returnResult )
                setResultData(getResultData()); // send the data to pstn
            logFirebaseEvent("ignored_app_stopped");
            return;
        }

	// In-app call actions are treated like a new outgoing call; the number then comes only from
	// the extra, overriding any result data.
	if (   (   (action.equalsIgnoreCase(Intent.ACTION_CALL)) || (action.equalsIgnoreCase("com.cydefen.phone.action.CALL")) )
                ){
            action = Intent.ACTION_NEW_OUTGOING_CALL;
            // Check intent for the phone number and fake action
            phoneNumber = aIntent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.d(THIS_FILE, "phoneNumber extra:" + phoneNumber);
            processCall = true;

        }

        // With dialer integration turned off, the native broadcast passes through untouched, while
        // an in-app request is opened in the app's own dialer activity instead.
        if(!prefsWrapper.getPreferenceBooleanValue("pref_tango_enable_dialer_key", false)) {
            if( returnResult )
                setResultData(getResultData()); // send the data to pstn
            else {
                Intent tangoIntent = new CallHandlingLogic(null).buildTangoIntent(phoneNumber);
                App.context.startActivity(tangoIntent);
            }
            logFirebaseEvent("enable_dialer_false");
            return;
        }

        // Checks the raw intent action because action may already have been rewritten; for a data
        // URI such as "tel:5551234" the scheme-specific part gives "5551234".
        if( aIntent.getAction().equalsIgnoreCase("com.cydefen.phone.action.DATADIAL_FAILED")){
            Bundle extras = new Bundle();

            logFirebaseEvent("dataDial_fail");
            Uri data = aIntent.getData();
            if (data != null) {
                phoneNumber = data.getSchemeSpecificPart();
            }


            // This path returns without calling setResultData and leaves the decision to
            // promptBusinessIdentityFailed.
            String policy = aIntent.getStringExtra("policy");
            promptBusinessIdentityFailed(phoneNumber, policy);
            return;
        }

        // A gateway provider extra means the number must reach the native call unchanged, so
        // routing is skipped.
        if (aIntent.hasExtra("com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE")) {
            // if notified by a Gateway Provider extra, do not rewrite it, as this would replace the number dialed.
            Log.d(THIS_FILE, "GATEWAY_PROVIDER_PACKAGE");
            ignoreNext = "";
            if( returnResult )
                setResultData(getResultData()); // send the data to pstn
            return;
        }

        // Only numbers with a comma are changed, and only once: "5551234,22" becomes
        // "5551234,22#", while "5551234,22#" stays as it is.
        if( !TextUtils.isEmpty(phoneNumber) && phoneNumber.contains(",")
                && !phoneNumber.endsWith("#")) {
            phoneNumber = phoneNumber + "#"; // allows pass through of comma phone dialing
        }
        Log.d(THIS_FILE, "ignoreNext:" + ignoreNext);
        Log.d(THIS_FILE, "number:" + phoneNumber);
        // With no number there is nothing to route, so ignoreNext is cleared and the null value is
        // handed back to the native broadcast.
        if (phoneNumber == null) {

            logFirebaseEvent("no_number");
            ignoreNext = "";
            if( returnResult )
                setResultData(phoneNumber); // send the get phone number to pstn
            return;
        }


        // if multiline is not enabled, don't bother with classification.
        // instead go thru the call logic process
        int classification = TangoCallLogUtils.getInstance().isNumberClassified(phoneNumber);
        // Only genuine system broadcasts are classified here, because in-app actions keep their
        // original action in origAction.
        if (TangoConfigManager.isMultilineActive() && origAction.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            Log.d(THIS_FILE, "Classification "+classification);
            // is classificaiton is for personal call, send it along to PSTN
            if (classification == 1) {
                logFirebaseEvent("personal_classification");
                ignoreNext = "";
                Intent intent = new Intent(FloatingButtonConstants.ACTION_SET_NOTIFICATION);
                intent.setPackage("com.cydefen");
                intent.putExtra("classification", classification);
                intent.putExtra("callDirection", 10);
                intent.putExtra("phoneNumber", phoneNumber);
                intent.putExtra("calledNumberType", "");
                // From Android O onward a background app must start this service as a foreground
                // service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    App.context.startForegroundService(intent);
                } else {
                    App.context.startService(intent);
                }
                if (returnResult) {
                    setResultData(phoneNumber); // send the get phone number to pstn
                }
                return;
            }
        }

	if (TangoConfigManager.showCallingPrompt()) {
            // if calls are stated in our app, we need to assign a classificaiton
            if( classification == -1 && !returnResult ) { // if we started the call i.e. !returnResult
                TangoCallLogUtils.getInstance().updateIdentityForNumber(phoneNumber, 0, false);
                // send the identity update to the server
                new CallIdentityUpdateResults("callLogSet", null, phoneNumber, String.valueOf(0)).sendRequestToServer();
            }
        }


        // Emergency numbers are never routed: the native call keeps the number, and an in-app
        // request is opened in the app's dialer.
        if( PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
            logFirebaseEvent("emergency");
            ignoreNext = "";
            if( returnResult )
                setResultData(phoneNumber); // send the get phone number to pstn
            else {
                Intent tangoIntent = new CallHandlingLogic(null).buildTangoIntent(phoneNumber);
                App.context.startActivity(tangoIntent);
            }
            return;
        }

        // Because of the rewrite above, every action that reaches this point is either the system
        // broadcast or an in-app call action; anything else stops here.
        if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            // Only case where returnResult = false
            Log.e(THIS_FILE, "Not launching with correct action ! Do not process");
            if (returnResult) {
                setResultData(phoneNumber); // send the get phone number to pstn
            }
            return;
        }

        Log.e(THIS_FILE, "Dialer Integration : " + prefsWrapper.getPreferenceBooleanValue("integrate_with_native_dialer", false));
        // Check if we are not disabled
        if ( (ignoreNext.contains(phoneNumber) || !prefsWrapper.getPreferenceBooleanValue("integrate_with_native_dialer", false)
                || action == null)
                && !processCall) {
            Log.d(THIS_FILE, "Our selector disabled, or Mobile chosen in our selector, send to tel");
            logFirebaseEvent("send_to_cellular");
                ignoreNext = "";
                if( returnResult )
                    setResultData(getResultData()); // send the data to pstn
            return;
        }

        // Cleared so a later broadcast on the same instance does not inherit the bypass.
        processCall = false;

        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // Separators are removed before routing, so "(555) 123-4567" becomes "5551234567".
            phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
            // With the calling prompt enabled, the choice is delegated by broadcasting a route
            // request to the app, carrying the number, the action and whether the native dialer
            // started the call.
            if( TangoConfigManager.showCallingPrompt()) {
                Intent chooseRoute = new Intent();
                chooseRoute.setPackage("com.cydefen");
                chooseRoute.putExtra("origAction", action);
                chooseRoute.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
                chooseRoute.putExtra("nativeDialer", returnResult);
                //special intent for our app to distiguish from initial raise intent
                chooseRoute.setAction("com.cydefen.call.ROUTE");
                App.context.sendBroadcast(chooseRoute);
            }
            else {
                placeCall();
	    }
            // In both branches the app takes over the call, so the native call is cancelled by
            // clearing the result data.
            if( returnResult )
                setResultData(null); // cancel the native call

            return;
        } else {
            // action is call, so we can't prevent this, send it along to PSTN
            Log.d(THIS_FILE, "Can't use SIP, pass number along");
            if( returnResult )
                setResultData(phoneNumber); // send the get phone number to pstn
            return;
        }
    }

    /**
     * Returns true once the call has been handed to SipService or to the personal-line path (even
     * when a confirmation dialog is still pending), and false when it waits for SIP registration,
     * is blocked by a handoff alert, or no account was chosen.
     */
    private boolean placeCall() {
        Bundle extras;

        // The identity from the identity list is sent to the notification service before any
        // routing decision is made.
        int classification = TangoCallLogUtils.getInstance().getIdentityListIdentity(phoneNumber);
        Intent intent = new Intent(FloatingButtonConstants.ACTION_SET_NOTIFICATION);
        intent.setPackage("com.cydefen");
        intent.putExtra("classification", classification);
        intent.putExtra("callDirection", 10);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("calledNumberType", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.context.startForegroundService(intent);
        } else {
            App.context.startService(intent);
        }

        // The account id comes from the "acc_id" extra (default -1); -2 selects the SIM-only
        // identity, so caller becomes 0 instead of 1.
        long accountId = (long) getAccountToCallTo();

        String toCall = this.phoneNumber;

        Intent originalIntent = getIntent();
        // A callIdentity extra on the original intent is passed to processCall in a bundle;
        // without an intent the bundle stays null.
        int appCall = 0; // default callIdentity SIM for native calls
        Bundle bundle = null;
        if( originalIntent != null) {
            appCall = originalIntent.getIntExtra("callIdentity", 0);
            bundle = new Bundle();
            bundle.putInt("callIdentity", appCall);
        }
        Log.d(THIS_FILE, "placeCall : " + toCall);

        CallHandlingLogic mLogic = new CallHandlingLogic(App.context);
        int caller = 1;
        if (accountId == -2L) {
            caller = 0; // SIM card identity only
        }
        // Only the user part of the parsed contact goes on to the call logic and to SipService.
        SipUri.ParsedSipContactInfos parsedNumber = SipUri.parseSipContact(toCall);
        String userName = parsedNumber.userName;

        // The flag is cleared before the check, so the readiness test runs at most once per flag
        // set; when the account is inactive, SipService is asked to re-register with the number
        // and the call is not placed here.
        if (startSip) {
            startSip = false;
            if( !mLogic.isAccountActive( caller ) ) {
                Intent serviceIntent = new Intent(App.context, SipService.class);
                // Pjsip is not yet ready,
                serviceIntent.putExtra("send_reregister", true);
                serviceIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, userName);
                App.context.startService(serviceIntent);
                return false;
            }
        }
        // Stored in the field because completeCallAsPersonal and the dialog listeners read it
        // later.
        results = mLogic.processCall(userName, caller, bundle);
        Log.e(THIS_FILE, results.toString());

        // A handoff alert shows its message resource as a long toast and stops the call.
        if( results.isAlertVoipCallHandoff()) {
            int resourceId = results.getAlertVoipCallHandoff_resourceId();
            String message = App.context.getResources().getString(resourceId);
            Toast.makeText(App.context, message, Toast.LENGTH_LONG).show();
            return false;
        }
        long accountIdCalculated = results.getAccountToUse();
        // For routed calls, calling type 0 must first pass okToContinueCall; other types continue
        // as personal at once, and true is returned even when a dialog now holds the decision.
        if( results.isCallRouted()) {


        
            Log.d(THIS_FILE, "updated digits : "+results.getDigits());
            boolean okContinute = true;
            if( results.getCallingType() == 0)
                okContinute = okToContinueCall(results);
            if( okContinute )
                completeCallAsPersonal(false);
            return true;
        }
        else {
            extras = results.getBundle();
            // A non-routed result with an account id of 0 or more goes through SIP; an empty
            // number falls back to the digits computed by the call logic.
            if (accountIdCalculated > -1) {
                if (TextUtils.isEmpty(toCall)) {
                    toCall = results.getDigits();
                }

                // The callee is formatted with the profile whose database id is 1, whichever
                // account was calculated.
                SipProfile account = SipProfile.getProfileFromDbId(App.context, 1, null);
                SipUri.ParsedSipContactInfos parsedInfos = account.formatCalleeNumber(toCall);
                // A missing display name is filled from the last name the call log recorded for
                // that user part.
                if (TextUtils.isEmpty(parsedInfos.displayName)) {
                    parsedInfos.displayName = TangoCallLogUtils.getInstance()
                            .getLastNameForNumber(parsedInfos.userName);
                }
                toCall = parsedInfos.toString(true);

                Log.d(THIS_FILE, "will call after " + toCall);

                // Restricted to this app's package so only its own SipService receives the
                // request; the account id is narrowed to int for the extra.
                Intent serviceIntent = new Intent("com.cydefen.service.SipService");
                serviceIntent.setPackage(App.context.getPackageName());
                serviceIntent.putExtra("makeCall", true);
                serviceIntent.putExtra("toCall", toCall);
                serviceIntent.putExtra("digits", results.getDigits());
                serviceIntent.putExtra("accountId", (int)accountIdCalculated);
                serviceIntent.putExtra("bundle", extras);
               
                App.context.startService(serviceIntent);
                logFirebaseEvent(results.getCallRoutingTypeString(results.getCallingType()));
                return true;

            }
        }
        // Reached when the result is neither routed nor gives a usable account, so nothing was
        // started.
        return false;
    }

    // user canceled call so we reset the outgoing call state in the service
    private void cancelCallFromDialog() {
        // Clears the shared skip list and sends empty number and original digits with
        // updateOutgoing.
        ignoreNext = "";

        Intent serviceIntent = new Intent("com.cydefen.service.SipService");
        serviceIntent.setPackage(App.context.getPackageName());
        serviceIntent.putExtra("updateOutgoing", true);
        serviceIntent.putExtra("number", "");
        serviceIntent.putExtra("origDigits", "");
        App.context.startService(serviceIntent);

    }

    // continue the call over the personal line; sendStop clears origDigits for business calls
    private void completeCallAsPersonal(boolean sendStop) {

        // The service always gets the outgoing digits; business calls also get the allow flag and
        // either the original digits or, when sendStop is true, an empty value.
        Intent serviceIntent = new Intent("com.cydefen.service.SipService");
        serviceIntent.setPackage(App.context.getPackageName());
        serviceIntent.putExtra("updateOutgoing", true);
        serviceIntent.putExtra("number", results.getDigits());
        if( results.isBusinessCall() ) {
            serviceIntent.putExtra("allow", true);
            if( sendStop )
                serviceIntent.putExtra("origDigits", "");
            else
                serviceIntent.putExtra("origDigits", results.getOrigDigits());
        }
        App.context.startService(serviceIntent);

        // Without the CALL_PHONE permission no call is started; a notification naming the Phone
        // permission is shown instead.
        if (ContextCompat.checkSelfPermission(App.context, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
            App.context.startActivity(results.getOutgoingIntent());
            logFirebaseEvent("personal");
        } else {
            SipNotifications sipNotifications = new SipNotifications(App.context);
            sipNotifications.showNotificationPermissionFailure("Phone");

        }

    }

    /**
     * Returns true, meaning the caller should continue the call, only when the result has neither
     * the alert-personal nor the business-failed flag; every other branch settles the call itself
     * and returns false.
     */
    private boolean okToContinueCall(CallHandlingLogicResults mResults) {
        if( mResults.isAlertPersonal() || mResults.isBusinessFailed()) {
            // The pending call notification is cleared before consent is asked or a saved choice
            // is applied.
            Intent intent = new Intent(FloatingButtonConstants.ACTION_CLEAR_NOTIFICATION);
            intent.setPackage("com.cydefen");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                App.context.startForegroundService(intent);
            } else {
                App.context.startService(intent);
            }
            // ask for user consent

            // if previously turned on
            if (prefsWrapper.getPreferenceBooleanValue("pref_tango_ok_route_personal_key")) {
                completeCallAsPersonal(true);
                return false;
            }

            // if previously turned on
            if (prefsWrapper.getPreferenceBooleanValue("pref_tango_dont_route_personal_key")) {
                Toast.makeText(App.context, "Business Identity currently not available", Toast.LENGTH_LONG).show();
                // Declining logs the outgoing call under its original digits before the outgoing
                // state is reset.
                TangoCallLogUtils.getInstance().tangoLogOutgoingCall(mResults.getOrigDigits());
                cancelCallFromDialog();
                return false;
            }



            //Get the view from alertdialog.xml
            View alertDialog = LayoutInflater.from(App.context).inflate(R.layout.alertdialog, null, false);

            TextView txtView1 = (TextView) alertDialog.findViewById(R.id.textView1);
            txtView1.setText(R.string.tango_business_identity_not_available);
            // The dialog view is inflated from the application context because a receiver has no
            // activity.
            txtView1.setTextColor(App.context.getResources().getColor(R.color.tango_primary_dark));

            //Building the AlertDialog
            ContextThemeWrapper themedContext = new ContextThemeWrapper(App.context, R.style.DialogTheme);
            // The themed wrapper gives the dialog built on the application context its style.
            chooseRouteDialog = new AlertDialog
                    .Builder(themedContext)
                    .setTitle(R.string.tango_business_identity)
                    .setView(alertDialog)
                    .setPositiveButton("Continue as Personal", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A checked box stores the choice, so later failures take the
                            // saved-choice branch above without a dialog.
                            CheckBox checkBoxOkRoutePersonal = (CheckBox) chooseRouteDialog.findViewById(R.id.check_box1);
                            if (checkBoxOkRoutePersonal.isChecked()) {
                                prefsWrapper.setPreferenceBooleanValue("pref_tango_ok_route_personal_key", true);
                            }

                            completeCallAsPersonal(true);
                            chooseRouteDialog.dismiss();
                        }
                    })
                    .setNegativeButton("Try later (end call)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A checked box here stores the decline choice, which the saved-choice
                            // check above then applies to later calls.
                            CheckBox checkBoxOkRoutePersonal = (CheckBox) chooseRouteDialog.findViewById(R.id.check_box1);
                            if (checkBoxOkRoutePersonal.isChecked()) {
                                prefsWrapper.setPreferenceBooleanValue("pref_tango_dont_route_personal_key", true);
                            }


                            cancelCallFromDialog();


                            chooseRouteDialog.dismiss();
                        }
                    })
                    .create();

            // Touching outside does not dismiss the dialog, but a back-button cancel resets the
            // outgoing state like the decline button.
            chooseRouteDialog.setCanceledOnTouchOutside(false);
            chooseRouteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.e(THIS_FILE, "onCancel");
                    cancelCallFromDialog();
                    chooseRouteDialog.dismiss();
                }
            });

            chooseRouteDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Without an activity the window needs an overlay type: TYPE_APPLICATION_OVERLAY from
            // Android O onward, TYPE_SYSTEM_ALERT before it; both require the draw-over-other-apps
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                chooseRouteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                chooseRouteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }


            chooseRouteDialog.show();
            return false;
        }
        return true;
    }

    public String getAuth() {
        return auth;
    }

    /**
     * Try to get the phone address for the call
     *
     * @return String to dial
     */
    public String getPhoneNumber() {
        // Resolved only when onReceive left the number null; the extractor is tried first, then
        // the data URI, and an empty string is the final fallback, so this never returns null.
        if (phoneNumber == null) {
            Intent it = getIntent();
            phoneNumber = UriUtils.extractNumberFromIntent(it, App.context);
            if (phoneNumber == null){
                String thisAction = it.getAction();
                {
                    Uri uri = it.getData();
                    if( uri != null ) { // it can be null when -->intent action android.intent.action.CALL & intent data null
                        auth = uri.getAuthority();
                    }
                    // For that authority the last path segment is cut at "@": "1001@messaging"
                    // gives "1001", sets auth to "messaging" and marks the request as a message,
                    // while "1001@host" just gives "1001".
                    if (AUTHORITY_CSIP.equals(auth)) {
                        phoneNumber = uri.getLastPathSegment();
                        if (phoneNumber.endsWith("@messaging")) {
                          phoneNumber = uri.getLastPathSegment().split("@")[0];
                          auth = "messaging";
						  isPhoneCall = false;
                      }else {
                          phoneNumber = uri.getLastPathSegment().split("@")[0];
                      }
                    }
                        // For any action other than SENDTO, a lower-cased data URI scheme that
                        // matches either constant turns on ignoreRewritingRules.
                        if (!Intent.ACTION_SENDTO.equalsIgnoreCase(thisAction) && uri != null) {
                            String scheme = uri.getScheme();
                            if (scheme != null) {
                                scheme = scheme.toLowerCase();
                            }

                            // If it's a sip call, we ignore rewriting rules
                            if(SCHEME_CSIP.equals(scheme)){
                                ignoreRewritingRules = true;
                            }
                            if(SCHEME_TANGO.equals(scheme)){
                                ignoreRewritingRules = true;
                            }

                        }
                }


            }
            if (phoneNumber == null) {
                phoneNumber = "";
            }
        }
        return phoneNumber;
    }

    /**
     * The account to call from.
     *
     * @return The account to choose for making the call.
     */
    public long getAccountToCallTo() {
        // Read once and cached; -1 is returned when the extra is absent.
        if (accountToCallTo == null) {
            accountToCallTo = getIntent().getLongExtra("acc_id", -1L);
        }

        return accountToCallTo;
    }


    public boolean isCall(){
	    // Becomes false only after getPhoneNumber has resolved a messaging path.
	    return isPhoneCall;
    }


    /**
     * Handles a failed data dial: if two-stage calling is allowed, the call goes ahead through
     * two-stage dialing, otherwise the user is asked whether to continue on the personal line.
     */
    public void promptBusinessIdentityFailed(String number, String policy) {
        CallHandlingLogic mCallHandlingLogic = new CallHandlingLogic(App.context);
        
        // A missing policy is treated as empty so the "rte_direct" comparison cannot fail on null.
        if( policy == null )
            policy = "";

        // The two-stage path needs the two-stage setting on, a policy other than "rte_direct", and
        // the CALL_PHONE permission.
        if (mCallHandlingLogic.getTwoStageEnabled() && !policy.equals("rte_direct") &&
                ContextCompat.checkSelfPermission(App.context, Manifest.permission.CALL_PHONE) ==
                        PackageManager.PERMISSION_GRANTED) {
            // The result is stored in the shared field, and the service is given both the digits
            // and the original digits before the dialer intent starts.
            results = mCallHandlingLogic.processTwoStageOnlyCall(number, 0, null);

            Intent serviceIntent = new Intent("com.cydefen.service.SipService");
            serviceIntent.setPackage(App.context.getPackageName());
            serviceIntent.putExtra("updateOutgoing", true);
            serviceIntent.putExtra("number", results.getDigits());
            serviceIntent.putExtra("origDigits", results.getOrigDigits());
            App.context.startService(serviceIntent);

            Intent dialerIntent = results.getOutgoingIntent();
            App.context.startActivity(dialerIntent);
        } else {
            Log.d(THIS_FILE, "DataDial failed "+number);
            Bundle extras = new Bundle();
            // The non-two-stage path runs processCall with caller 0 and callIdentity 1, then
            // forces the alert-personal flag so okToContinueCall always takes its consent branch,
            // applying a saved choice or showing the dialog.
            extras.putInt("callIdentity", 1);
            results = mCallHandlingLogic.processCall(number, 0, extras);
            results.setAlertPersonal(true);
            Log.d(THIS_FILE, "DataDial failed "+results);
            okToContinueCall(results);
        }

    }
}
