/*
 * Receives outgoing-call broadcasts and decides how the dialled number is placed. onReceive copies
 * the intent and reads the number from the result data or EXTRA_PHONE_NUMBER. For
 * ACTION_NEW_OUTGOING_CALL it either asks the user to classify an unknown, unclassified number
 * from the native dialer, or goes straight to placeCall. placeCall posts a floating-button
 * notification, may start SipService to re-register and return, then runs
 * CallHandlingLogic.processCall. The outcome either shows a handoff toast, sends a routed call
 * through okToContinueCall and completeCallAsVirtual, or asks SipService to dial on the chosen
 * account. The results field holds that outcome for the completion and dialog helpers, so they
 * must run after processCall.
 */
package com.cydefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.service.SipService;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.cydefen.classification.ClassificationDialog;
import com.cydefen.floatingButton.FloatingButtonConstants;
import com.cydefen.utils.CallHandlingLogic;
import com.cydefen.utils.CallHandlingLogicResults;
import com.cydefen.utils.TangoCallLogUtils;
import com.cydefen.utils.TangoIdentityUtils;
import com.cydefen.utils.TangoRegistrationUtils;

public class RouteCall extends BroadcastReceiver {
    private static final String THIS_FILE = "RouteCall RCV";
    /**
     * Written by placeCall from processCall; completeCallAsPersonal, completeCallAsVirtual and the
     * dialog listeners read it later.
     */
    CallHandlingLogicResults results = null;
    private AlertDialog chooseRouteDialog = null;
    private boolean processCall = false;
    private PreferencesProviderWrapper prefsWrapper;
    String action, origAction;
    private String phoneNumber = null;
    private boolean ignoreRewritingRules = false;
    private boolean isPhoneCall = true;
    /**
     * Null until getAccountToCallTo first reads the acc_id extra; after that the cached value is
     * returned.
     */
    private Long accountToCallTo = null;
    private Boolean callAutomatically = null;
    private static Long gsmCallHandlerId;
    private String auth = null;
    /**
     * Static, so it is shared by all instances; cancelCallFromDialog resets it to empty and
     * onReceive only logs it.
     */
    public static String ignoreNext = "";
    private Intent mIntent = null;
    private boolean nativeDialer = false;
    /**
     * Set only for ACTION_NEW_OUTGOING_CALL when VoIP is enabled, and cleared by placeCall the
     * first time it is checked.
     */
    private boolean startSip = false;

    private Intent getIntent() {
        return mIntent;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        prefsWrapper = new PreferencesProviderWrapper(context, false);

        // A copy is kept because placeCall can run after onReceive returns, from the
        // classification dialog's listener, and still reads the extras through getIntent.
        mIntent = new Intent(intent);
        // The action comes from the origAction extra, not from getAction(); it is dereferenced
        // below, so the broadcast has to carry it.
        origAction = intent.getStringExtra("origAction");
        action = origAction;
        // Result data set by an earlier receiver of an ordered broadcast takes precedence;
        // EXTRA_PHONE_NUMBER is used only when that is empty.
        phoneNumber = getResultData();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }

        Log.d(THIS_FILE, "RouteCall onReceive action:" + action);
        Log.d(THIS_FILE, "phoneNumber :" + phoneNumber);
        nativeDialer = mIntent.getBooleanExtra("nativeDialer", false);

        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // VoIP counts as enabled only when the registration setting equals "enabled", ignoring
            // case.
            startSip = new TangoRegistrationUtils(context).getVoIPEnabled().equalsIgnoreCase("enabled");
        }

        Log.d(THIS_FILE, "ignoreNext:" + RouteCall.ignoreNext);
        Log.d(THIS_FILE, "number:" + phoneNumber);

        processCall = false;

        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // stripSeparators drops formatting such as spaces, dashes and parentheses, so "(555)
            // 123-4567" becomes "5551234567" before the contact and classification lookups.
            phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
            Log.e(THIS_FILE, "phone Number "+phoneNumber);
            Log.e(THIS_FILE, "Contact ? "+TextUtils.isEmpty(TangoIdentityUtils.getContactName(App.context, phoneNumber)));
            Log.e(THIS_FILE, "classified "+TangoCallLogUtils.getInstance().isNumberClassified(phoneNumber));

            // Ask for the call identity if
            // 1 Native Dialer,
            // 2 unknown contact and
            // 3 not classified
            if (nativeDialer &&
                    TextUtils.isEmpty(TangoIdentityUtils.getContactName(App.context, phoneNumber)) &&
                    TangoCallLogUtils.getInstance().isNumberClassified(phoneNumber) == -1) {
                // The dialog defers the call: placeCall runs from its listener once a
                // classification is chosen and saved, so onReceive returns without placing
                // anything.
                promptCallRoutingIdentity();
            } else {
                placeCall();
            }
        } else {
            // Any other action ends here and nothing is started.
            Log.d(THIS_FILE, "Can't use SIP, pass number along");
        }

	}

    private void placeCall() {
        // The stored identity for the number goes into the floating-button notification, together
        // with callDirection 10 and an empty calledNumberType.
        int identity = TangoCallLogUtils.getInstance().getIdentityListIdentity(phoneNumber);
        Intent intent = new Intent(FloatingButtonConstants.ACTION_SET_NOTIFICATION);
        intent.setPackage(App.APP_PKG);
        intent.putExtra("classification", identity);
        intent.putExtra("callDirection", 10);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("calledNumberType", "");
        // From API 26 a background service start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // As of Android 8.0 (API level 26), running a background service is not
            // allowed, the framework lets the app to start a foreground service. The
            // app has a short period of time to call the startForeground() method to
            // show the user the new service.
            App.context.startForegroundService(intent);
        } else {
            App.context.startService(intent);
        }

        // Returns -1 when the copied intent has no acc_id extra.
        long accountToCallTo = getAccountToCallTo();
        String number = phoneNumber;
        Intent callPlacedIntent = getIntent();

        Bundle bundle = null;
        if (callPlacedIntent!=null) {
            // A missing callIdentity extra defaults to 0; the value reaches processCall through
            // this bundle.
            int importance = callPlacedIntent.getIntExtra("callIdentity", 0);
            bundle = new Bundle();
            bundle.putInt("callIdentity", importance);
        }

        Log.d(THIS_FILE, "placeCall : " + number);

        CallHandlingLogic callHandlingLogic = new CallHandlingLogic(App.context);
        // Only an account id of -2 selects account 0; any other value, including the -1 default,
        // selects account 1. Example: acc_id -2 gives 0, acc_id 5 gives 1.
        int accountToUse = accountToCallTo == -2 ? 0 : 1;
        SipUri.ParsedSipContactInfos parsedInfos = SipUri.parseSipContact(number);
        String calleeUserName = parsedInfos.userName;

        // if startSip set
        if (startSip) {
            // Cleared before the check, so the re-register branch is taken at most once for each
            // time onReceive sets the flag.
            startSip = false;

            // if account inactive, start service
            if (!callHandlingLogic.isAccountActive(accountToUse)) {
                Intent startSIP = new Intent(App.context, SipService.class);
                startSIP.putExtra("send_reregister", true);
                startSIP.putExtra(Intent.EXTRA_PHONE_NUMBER, calleeUserName);
                App.context.startService(startSIP);
                return;
            }
        }

        // Kept in the field because okToContinueCall, the completion helpers and the dialog
        // listeners read it after this call.
        results = callHandlingLogic.processCall(parsedInfos.userName, accountToUse, bundle);
        Log.e(THIS_FILE, results.toString());

        // A handoff alert ends the attempt after showing the string resource named by the results.
        if (results.isAlertVoipCallHandoff()) {
            // alert user and stop here
            String toastText = App.context.getResources().getString(results.getAlertVoipCallHandoff_resourceId());
            Toast toast = Toast.makeText(App.context, toastText, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        long callAsAccount = results.getAccountToUse();
        String numberWithDigits;

        // A routed call goes through the business check before it is completed through the
        // business identity.
        if (results.isCallRouted()) {
            numberWithDigits = results.getDigits();
            Log.d(THIS_FILE, "updated digits : " + numberWithDigits);
            // False means okToContinueCall has already completed the call as personal, cancelled
            // it, or handed it to a dialog, so nothing more happens here.
            if (!okToContinueCall(results)) {
                return;
            }
            // With false, a business call passes results.getOrigDigits() on as origDigits.
            completeCallAsVirtual(false);
            return;
        } else {
            Bundle data = results.getBundle();

            SipProfile acc;

            // A value below 0 means no account to dial with, and no SipService request is sent.
            if (callAsAccount > -1) {
                // An empty dialled number falls back to the digits produced by processCall.
                numberWithDigits = TextUtils.isEmpty(number) ? results.getDigits() : number;
                // The callee is formatted with the rules of the account that places the call, or
                // parsed as it stands when that account has no profile.
                acc = SipProfile.getProfileFromDbId(App.context, callAsAccount, null);
                parsedInfos = acc != null ? acc.formatCalleeNumber(numberWithDigits) : SipUri.parseSipContact(numberWithDigits);
                if (TextUtils.isEmpty(parsedInfos.displayName)) {
                    // Set display name for later frag display
                    parsedInfos.displayName = TangoCallLogUtils.getInstance().getLastNameForNumber(parsedInfos.userName);
                }
                number = parsedInfos.toString(true);

                Log.d(THIS_FILE, "will call after " + number);

                // SipService is asked to dial the formatted callee on the chosen account, with the
                // processCall digits and bundle; the account id is narrowed to int for the extra.
                Intent i = new Intent("com.cydefen.service.SipService");
                i.setPackage(App.context.getPackageName());
                i.putExtra("makeCall", true);
                i.putExtra("toCall", number);
                i.putExtra("digits", results.getDigits());
                i.putExtra("accountId", (int) callAsAccount);
                i.putExtra("bundle", data);
                App.context.startService(i);
            }
        }
    }

    /**
     * Reads acc_id once from the copied intent and caches it; it must run after onReceive has set
     * mIntent.
     */
    public long getAccountToCallTo() {
        if (accountToCallTo == null) {
            accountToCallTo = getIntent().getLongExtra("acc_id", -1);
        }
        return accountToCallTo;
    }

    /**
     * Ends the pending outgoing call: ignoreNext is cleared and SipService gets an updateOutgoing
     * request with an empty number and origDigits and no allow flag.
     */
    private void cancelCallFromDialog() {
        RouteCall.ignoreNext = "";

        Intent i = new Intent("com.cydefen.service.SipService");
        i.setPackage(App.context.getPackageName());
        i.putExtra("updateOutgoing", true);
        i.putExtra("number", "");
        i.putExtra("origDigits", "");
        App.context.startService(i);
    }

    /**
     * Always marks the call as allowed; needToUpdateDigits true sends empty origDigits, false
     * sends results.getOrigDigits(). The outgoing intent from results is then started as an
     * activity.
     */
    private void completeCallAsPersonal(boolean needToUpdateDigits) {
        Intent i = new Intent("com.cydefen.service.SipService");
        i.setPackage(App.context.getPackageName());
        i.putExtra("updateOutgoing", true);
        i.putExtra("number", results.getDigits());
        i.putExtra("allow", true);
        if (needToUpdateDigits) {
            i.putExtra("origDigits", "");
        } else {
            i.putExtra("origDigits", results.getOrigDigits());
        }
        App.context.startService(i);
        App.context.startActivity(results.getOutgoingIntent());
    }

    /**
     * Unlike the personal path, allow and origDigits are added only when results marks a business
     * call.
     */
    private void completeCallAsVirtual(boolean needToUpdateDigits) {
        Intent i = new Intent("com.cydefen.service.SipService");
        i.setPackage(App.context.getPackageName());
        i.putExtra("updateOutgoing", true);
        i.putExtra("number", results.getDigits());
        if (results.isBusinessCall()) {
            i.putExtra("allow", true);
            if (needToUpdateDigits) {
                i.putExtra("origDigits", "");
            } else {
                i.putExtra("origDigits", results.getOrigDigits());
            }
        }
        App.context.startService(i);
        App.context.startActivity(results.getOutgoingIntent());
    }

    /**
     * Returns true only when processCall reported neither alertPersonal nor businessFailed.
     * Otherwise a saved preference decides: ok-route-personal completes as personal, and
     * dont-route-personal shows a toast, logs the call and cancels it. With neither set, a dialog
     * asks and the call waits. The ok preference is checked first, so it wins when both are set.
     */
    private boolean okToContinueCall(CallHandlingLogicResults results) {
        if (results.isAlertPersonal() || results.isBusinessFailed()) {
            // can't call out as a Business
            if (prefsWrapper.getPreferenceBooleanValue("pref_tango_ok_route_personal_key")) {
                completeCallAsPersonal(true);
                return false;
            }
            if (prefsWrapper.getPreferenceBooleanValue("pref_tango_dont_route_personal_key")) {
                Toast toast = Toast.makeText(App.context, "Business Identity currently not available", Toast.LENGTH_LONG);
                toast.show();
                TangoCallLogUtils.getInstance().tangoLogOutgoingCall(results.getOrigDigits());
                cancelCallFromDialog();
                return false;
            }
            LayoutInflater inflater = LayoutInflater.from(App.context);
            // Inflated with a null parent because the dialog takes the view through setView.
            View layout = inflater.inflate(R.layout.alertdialog, null, false);

            TextView txt1 = (TextView) layout.findViewById(R.id.textView1);
            txt1.setText(R.string.tango_business_identity_not_available);
            txt1.setTextColor(App.context.getResources().getColor(R.color.tango_primary_dark));

            // The application context carries no activity theme, so DialogTheme is applied through
            // a wrapper.
            ContextThemeWrapper context = new ContextThemeWrapper(App.context, R.style.DialogTheme);
            chooseRouteDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.tango_business_identity)
                    .setView(layout)
                    .setPositiveButton("Continue as Personal",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // Ticking the check box saves the choice, so later failures
                                    // skip this dialog through the preference checks above.
                                    if (((CheckBox) chooseRouteDialog.findViewById(R.id.check_box1)).isChecked()) {
                                        prefsWrapper.setPreferenceBooleanValue("pref_tango_ok_route_personal_key", true);
                                    }
                                    completeCallAsPersonal(true);
                                    chooseRouteDialog.dismiss();
                                }
                            })
                    .setNegativeButton("Try later (end call)",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    if (((CheckBox) chooseRouteDialog.findViewById(R.id.check_box1)).isChecked()) {
                                        prefsWrapper.setPreferenceBooleanValue("pref_tango_dont_route_personal_key", true);
                                    }
                                    cancelCallFromDialog();
                                    chooseRouteDialog.dismiss();
                                }
                            })
                    .create();
            // Outside touches are ignored, so only a button or a cancel closes the dialog, and a
            // cancel also ends the call.
            chooseRouteDialog.setCanceledOnTouchOutside(false);
            chooseRouteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // canceling the dialog ends the call
                    Log.e(THIS_FILE, "onCancel");
                    cancelCallFromDialog();
                    chooseRouteDialog.dismiss();
                }
            });
            // The dialog is shown from a receiver with no activity window, so it needs an overlay
            // window type: TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before that.
            // Both require the overlay permission.
            chooseRouteDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                chooseRouteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                chooseRouteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            chooseRouteDialog.show();
            // False tells placeCall to stop; the dialog buttons finish or end the call later.
            return false;
        }
        return true;
    }

    private boolean promptCallRoutingIdentity() {
        // Starts with no previous classification (-1) and an empty name; the chosen value is saved
        // for the number before placeCall runs.
        ClassificationDialog dialog = new ClassificationDialog(App.context);
        dialog
                .setTitle(R.string.outgoingCallClassificationPrompt)
                .setOldClassification(-1)
                .setName("")
                .setNumber(phoneNumber)
                .setClassificationListener(new ClassificationDialog.ChangeListener() {
                    @Override
                    public void onClassificationChanged(int newClassification) {
                        TangoCallLogUtils.getInstance().updateIdentityForNumber(phoneNumber, newClassification, false);
                        placeCall();
                    }
                })
                .show();
        // Always returns false; onReceive does not use the value.
        return false;
    }

}
