/*
 * Decides how an outgoing call is placed (cellular, VoIP, data dial or a two-stage gateway dial)
 * and builds the dial string and call intent for it. processCall reads the call identity and toast
 * flag from the bundle and checks for emergency and enterprise voicemail numbers. It then asks
 * determineCallRoutingType for a route based on network state, registration of account 1 and
 * preferences, and has determinePrefixOrDigitReplace rewrite the digits. The matching branch fills
 * a CallHandlingLogicResults. Several fields (results, noPlusDigits, showToast, failedBusiness,
 * alertPersonal) are written by one method and read by another, so results and noPlusDigits must
 * be set for the current call before determinePrefixOrDigitReplace runs.
 */
package com.cydefen.utils;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.normetix.api.SipCallSession;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.service.SipNotifications;
import com.normetix.utils.Log;
import com.normetix.utils.PhoneCapabilityTester;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydefen.App;
import com.cydefen.R;
import com.cydefen.TangoConfigManager;
import com.cydefen.floatingButton.FloatingButtonConstants;
import com.cydefen.network.UtilNetwork;

public class CallHandlingLogic {

	private static final String THIS_FILE = "CallHandlingLogic";
    /**
     * Stays null when the constructor gets a null context, and prefsWrapper is then not created
     * either.
     */
    private Context mContext = null;

    /*
     * Type of call to make
     */
    public static final int ACTION_AUTO = 0;           // Auto Select Calling Method
    public static final int ACTION_PERSONAL = 1;       // Initiate Personal Call
    public static final int ACTION_BUSINESS = 2;       // Initiate Business Call
    public static final int ACTION_CALLMOVE = 3;       // Initiate CallMove
    public static final int ACTION_HANDOFF = 4;        // Handoff Voip call to cellular

    /**
     * Identities 5 to 8 share the same int range as the routing types below, but they are only
     * ever compared against a call identity, never against a routing type.
     */
    public static final int ACTION_PERSONAL_VM = 5;      // Initiate Voicemail call to the Personal Voicemail Number
    public static final int ACTION_BUSINESS_VM = 6;      // Initiate Voicemail call to the Business Voicemail Number
    public static final int ACTION_CALLMOVE_VOIPTOCELL = 7;  // Move VoIP call to PSTN
    public static final int ACTION_CALLMOVE_CELLTOVOIP = 8;  // Move PSTN call to VoIP

    /**
     * Used for every preference read during routing; screenVoipCallHandoff declares its own local
     * wrapper with the same name instead.
     */
    private PreferencesWrapper prefsWrapper;
    /**
     * Set from the bundle's "showToast" extra in processCall and read in
     * determinePrefixOrDigitReplace; processTwoStageOnlyCall does not set it, so it keeps the
     * value from the last processCall.
     */
    private boolean showToast;

    /*
     * Type of Call Identity (Where to send to call)
     */
    public static final String CALL_ID_KEY = "callIdentity";
    public static final int CELLULAR_CALL = 0;         // Cellular Call
    public static final int VOICE_OVER_IP_CALL = 1;    // VoIP Call
    public static final int DATA_DIAL_CALL = 2;        // DataDial Call
    public static final int TWO_STAGE_CALL = 3;        // Two Stage Call
    public static final int MOBILE_UC_CALL = 4;        // Mobile UC Call

    /*
     * VOIP Button Status
     */
    public static final int VOIP_BUTTON_DISABLED = 0;   // Voip button disabled
    public static final int VOIP_BUTTON_ENABLED = 1;    // Voip button enabled

    /**
     * Set to true when a business identity goes out as cellular without mobile UC. Nothing in this
     * class sets it back to false, and processCall copies it into the results only on the cellular
     * branch.
     */
    private boolean failedBusiness = false;
    /**
     * E.164 form of the number without the plus. processCall sets it first,
     * determinePrefixOrDigitReplace replaces it with the unwrapped destination, and
     * createTwoStageDialString reads that second value.
     */
    private String noPlusDigits;
    /**
     * Set to true by the routing and digit steps when a call falls back to cellular without mobile
     * UC; processCall clears it only for personal lines on a multiline device.
     */
    private boolean alertPersonal = false;

    /**
     * Results of the call being processed; determinePrefixOrDigitReplace reads and changes its
     * business flag, so it must be replaced before that method runs.
     */
    CallHandlingLogicResults results;

    public CallHandlingLogic(Context context) {
        if (context != null) {
            mContext = context;
            if (prefsWrapper == null) {
                this.prefsWrapper = new PreferencesWrapper(mContext, false);
            }
        }
    }

    /**
     * Marks the bundle with TangoDataDial set to true, creating a bundle when given null; a
     * non-null bundle is changed in place and also returned.
     */
    private Bundle updateCallingIntentFlags(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putBoolean("TangoDataDial", true);
        } else {
            bundle.putBoolean("TangoDataDial", true);
        }
        return bundle;
    }

    public CallHandlingLogicResults processCall(String digits, int accountToUse, Bundle bundle) {

        if (digits == null) {
            // No digits are routed as an empty number, the form SipUri.parseSipContact gives.
            digits = "";
        }
        // A fresh results object per call, kept in the field so the digit rewrite step can see the
        // business flag set below.
        results = new CallHandlingLogicResults();
        results.setOrigDigits(digits);

        // A separate wrapper used only for the voicemail and call-move preference lookups in this
        // method.
        PreferencesWrapper prefs = new PreferencesWrapper(mContext);
        // The default identity value 0 equals ACTION_AUTO, so a bundle without callIdentity is
        // routed as an automatic call.
        int callIdentity = CELLULAR_CALL;
        int callingType = CELLULAR_CALL;

        // Check if dialed number is dialer code "Emergency Call"
        if(digits != null && PhoneNumberUtils.isEmergencyNumber(digits)) {
            // Emergency numbers skip routing, digit rewriting and analytics entirely: the
            // unchanged digits go into a plain tel: call intent.
            results.setAccountToUse(-2);
            results.setCallRouted(true);
            results.setBusinessCall(false);
            results.setOutgoingIntent(buildTangoIntent(digits));
            return results;
        }

        // Enable/disable Toasts based on if it comes back as an Intent Extra
        // ie. used in Showing Call Status in Toasts
        showToast = false;
        results.setBundle(bundle);
        if (bundle != null) {
            showToast = bundle.getBoolean("showToast", false);
            callIdentity = bundle.getInt(CALL_ID_KEY, CELLULAR_CALL);
        }

        // Needed before the voicemail comparison and before determinePrefixOrDigitReplace, which
        // calls startsWith on this value.
        noPlusDigits = TangoPhoneNumberUtils.getInstance().tangoE164noPlus(digits);

        // Check if the call is a voicemail call and route if needed
        if (noPlusDigits != null) {
            if (!TextUtils.isEmpty(prefs.getPreferenceStringValue("pref_enterpriseVoicemailNumber_key"))) {
                // A match overrides whatever identity the bundle asked for, so a personal call to
                // this number is still handled as business voicemail.
                if (PhoneNumberUtils.compare(App.context, noPlusDigits, prefs.getPreferenceStringValue("pref_enterpriseVoicemailNumber_key"))) {
                    // Override the call if the call is to the enterprise voicemail
                    callIdentity = ACTION_BUSINESS_VM;
                }
            }
        }

        // The route is chosen before the multiline check below, which can still force a personal
        // line onto cellular.
        callingType = determineCallRoutingType(callIdentity,
                                               getCallingTypePref());

        // first check if we are a multiplined device and set results accordingly
        boolean isCallMoveCall = ((digits != null
                && digits.equals(prefs.getPreferenceStringValue("pref_tango_callmove_feature_code_key")))
                || (callIdentity == ACTION_CALLMOVE));
        // On a multiline device, a return of 0 from getIdentityListIdentity or a call-move dial
        // marks the call as business. Any other value makes it a personal cellular call and clears
        // alertPersonal.
        if (TangoConfigManager.isMultilineActive()) {
            if (TangoCallLogUtils.getInstance().getIdentityListIdentity(digits) == 0
                    || isCallMoveCall) {
                results.setBusinessCall(true);
            } else {
                // Personal line calls go out as cellular calls
                results.setBusinessCall(false);
                alertPersonal = false;
                callingType = CELLULAR_CALL;
            }
        }

        // Must run after the business flag is settled, because its default branch picks the
        // override code from results.isBusinessCall.
        String callingNumber = determinePrefixOrDigitReplace(digits, callIdentity, callingType);

        // Record analytic data on the various types of calls made
        Bundle analyticsParams = new Bundle();
        // Logged for every non-emergency call, before the branch below runs, with the routing type
        // as the content type.
        analyticsParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, results.getCallRoutingTypeString(callingType));
        analyticsParams.putString("domain", TangoConfigManager.getDomain());
        FirebaseAnalytics.getInstance(App.context).logEvent("call_routing", analyticsParams);

        if(callingType == CELLULAR_CALL || callingType == MOBILE_UC_CALL) {
            results.setAccountToUse(-2);
            results.setCallRouted(true);
            // With the calling prompt enabled, the gateway-style intent keeps the dialed digits as
            // the shown number and the rewritten number as the one actually dialed.
            if (TangoConfigManager.showCallingPrompt()) {
                results.setOutgoingIntent(buildTangoTwoStageIntent(callingNumber, digits));
            } else {
                results.setOutgoingIntent(buildTangoIntent(callingNumber));
            }
            results.setBusinessFailed(failedBusiness);
            results.setAlertPersonal(alertPersonal);
        }

        else if (callingType == VOICE_OVER_IP_CALL) {
            // Handoff screening only records an alert message id in results; the call is still
            // returned as VoIP with account 1, and the caller decides what to do with the alert.
            if (isVoipHandoffCall(callIdentity)) {
                screenVoipCallHandoff(results, callIdentity, null);
            }
            results.setAccountToUse(1);
            // Without microphone permission the result is still a VoIP call; this only posts a
            // notification and tells the floating button service to hide.
            if (PackageManager.PERMISSION_GRANTED
                    != ContextCompat.checkSelfPermission(App.context, Manifest.permission.RECORD_AUDIO)) {
                SipNotifications notifications = new SipNotifications(App.context);
                notifications.showNotificationPermissionFailure("Microphone");
                Intent disableFloatingButtonIntent = new Intent(FloatingButtonConstants.ACTION_HIDE);
                disableFloatingButtonIntent.setPackage("com.cydefen");
                // From Android O on, a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    App.context.startForegroundService(disableFloatingButtonIntent);
                } else {
                    App.context.startService(disableFloatingButtonIntent);
                }
            }
        }
        else if(callingType == DATA_DIAL_CALL) {
            // Data dial returns no outgoing intent and does not mark the call as routed; the
            // caller gets the bundle flagged with TangoDataDial instead.
            results.setAccountToUse(1);
            results.setBusinessCall(true);
            results.setBundle(updateCallingIntentFlags(bundle));
        }
        else if(callingType == TWO_STAGE_CALL) {
            // Two-stage calls go to the system dialer through the gateway intent, using the
            // rewritten dial string built by createTwoStageDialString.
            results.setAccountToUse(-2);
            results.setCallRouted(true);
            results.setBusinessCall(true);
            results.setOutgoingIntent(buildTangoTwoStageIntent(callingNumber, digits));
        }
        else {
            results.setAccountToUse(1);
        }

        results.setCallingType(callingType);
        results.setDigits(callingNumber);

        return results;
    }

    /**
     * Always routes as two-stage business, whatever the network or preferences. It skips the
     * voicemail override, the multiline check and analytics, and its emergency path leaves the
     * business flag unset.
     */
    public CallHandlingLogicResults processTwoStageOnlyCall(String digits, int accountToUse, Bundle bundle) {

        if (digits == null) {
            // No digits are routed as an empty number, the form SipUri.parseSipContact gives.
            digits = "";
        }
        results = new CallHandlingLogicResults();
        results.setOrigDigits(digits);

        int callIdentity = CELLULAR_CALL;
        int callingType = TWO_STAGE_CALL;

        // Check if dialed number is dialer code "Emergency Call"
        if(digits != null && PhoneNumberUtils.isEmergencyNumber(digits)) {
            results.setAccountToUse(-2);
            results.setCallRouted(true);
            results.setOutgoingIntent(buildTangoIntent(digits));
            return results;
        }

        results.setBundle(bundle);
        if (bundle != null) {
            callIdentity = bundle.getInt(CALL_ID_KEY, CELLULAR_CALL);
        }

        // Set here because determinePrefixOrDigitReplace reads it before computing its own value.
        noPlusDigits = TangoPhoneNumberUtils.getInstance().tangoE164noPlus(digits);

        String callingNumber = determinePrefixOrDigitReplace(digits, callIdentity, callingType);

        results.setBusinessCall(true);
        results.setAccountToUse(-2);
        results.setCallRouted(true);
        results.setOutgoingIntent(buildTangoTwoStageIntent(callingNumber, digits));
        results.setCallingType(callingType);
        results.setDigits(callingNumber);

        return results;
    }

    /**
     * First unwraps a number that already is a two-stage dial string back to its destination, then
     * rewrites the digits for the identity and route. Only the business, call-move, business
     * voicemail and default branches can produce a two-stage string.
     */
    private String determinePrefixOrDigitReplace(String digits, int callIdentity, int callingType) {
        boolean hasMobileUC = useMobileUC();
        boolean twoStageEnabled = getTwoStageEnabled();
        String newDigits = digits;
        String onlyNumberDigits = null;
        String twoStageNumPlusPrefix;

        if (twoStageEnabled) {
            // Reads both the access number with its configured prefix and the bare access number,
            // since a dial string can start with either form.
            twoStageNumPlusPrefix = prefsWrapper.getPreferenceStringValue("pref_tango_twoStage_prefix_key") +
                    prefsWrapper.getPreferenceStringValue("pref_tango_twoStageNumber_key");
            String twoStageNum = prefsWrapper.getPreferenceStringValue("pref_tango_twoStageNumber_key");
            // Only dial strings that begin with the two-stage access number (bare or with its
            // configured prefix) are unwrapped back to the destination; this reads noPlusDigits,
            // which is not null because null digits are taken as an empty number.
            if (noPlusDigits.startsWith(twoStageNum) || noPlusDigits.startsWith(twoStageNumPlusPrefix)) {
                // For example, "5551000,18005550100#" keeps the text after the first comma, minus
                // '#', giving "18005550100".
                if (digits.contains(",")) {
                    onlyNumberDigits = digits.substring(digits.indexOf(',') + 1).replaceAll("#", "");
                } else {
                    onlyNumberDigits = newDigits;
                }

                // When the text holds no comma, indexOf returns -1 and substring(0) keeps the
                // whole text, only dropping any '#'.
                if (onlyNumberDigits.contains("p")) {
                    onlyNumberDigits = onlyNumberDigits.substring(onlyNumberDigits.indexOf(',') + 1).replaceAll("#", "");
                }
            } else {
                onlyNumberDigits = newDigits;
            }

        } else {
            onlyNumberDigits = newDigits;
        }
        // From here on noPlusDigits holds the unwrapped destination, which the override prefixes
        // below and createTwoStageDialString use.
        noPlusDigits = TangoPhoneNumberUtils.getInstance().tangoE164noPlus(onlyNumberDigits);

        switch (callIdentity) {
            case ACTION_PERSONAL:
                if (callingType == CELLULAR_CALL) {
                    // The override code is put in front of the number without the plus, for
                    // example code C and destination 18005550100 give C18005550100.
                    if (hasMobileUC) {
                        newDigits = prefsWrapper.getPreferenceStringValue("pref_personal_override_code_key") + noPlusDigits;
                    }
                }
                if (showToast) {
                    Toast.makeText(mContext, "Personal", Toast.LENGTH_LONG).show();
                }
                break;

            case ACTION_BUSINESS:
                // Only a cellular business call with mobile UC gets the business override code;
                // without mobile UC the digits stay unchanged and failedBusiness is set.
                if (callingType == CELLULAR_CALL) {
                    if (hasMobileUC) {
                        newDigits = prefsWrapper.getPreferenceStringValue("pref_business_override_code_key") + noPlusDigits;
                    }
                }
                if (callingType == TWO_STAGE_CALL) {
                    newDigits = createTwoStageDialString(onlyNumberDigits);
                }
                if (callingType == CELLULAR_CALL) {
                    if (!hasMobileUC) {
                        failedBusiness = true;
                    }
                    else if (showToast) {
                        Toast.makeText(mContext, "Business", Toast.LENGTH_LONG).show();
                    }
                }
                else if (showToast) {
                    Toast.makeText(mContext, "Business", Toast.LENGTH_LONG).show();
                }
                break;

            case ACTION_CALLMOVE:
                if (showToast) {
                    Toast.makeText(mContext, "Call Move", Toast.LENGTH_LONG).show();
                }
                // On every route but two-stage, the call-move feature code itself is dialed
                // instead of the destination number.
                if (callingType == TWO_STAGE_CALL) {
                    newDigits = createTwoStageDialString(onlyNumberDigits);
                }
                else {
                    newDigits = prefsWrapper.getPreferenceStringValue("pref_tango_callmove_feature_code_key");
                }

                // Flag the personal-domain alert when mobile UC is not available
                if (callingType == CELLULAR_CALL) {
                    if (!hasMobileUC) {
                        alertPersonal = true;
                    }
                }
                break;

            // These identities dial the digits unchanged.
            case ACTION_HANDOFF:
            case ACTION_PERSONAL_VM:
            case ACTION_CALLMOVE_VOIPTOCELL:
            case ACTION_CALLMOVE_CELLTOVOIP:
                break;

            /*
             * Retrieve the Enterprise Voicemail Number
             */
            case ACTION_BUSINESS_VM:
                // A stored voicemail password is appended after a comma, the standard dial-string
                // pause, giving "number,password". This runs for whichever route was chosen.
                StringBuilder bVMnumber = new StringBuilder(TangoPhoneNumberUtils.getInstance().tangoE164(onlyNumberDigits));
                if (!TextUtils.isEmpty(prefsWrapper.getPreferenceStringValue("pref_tango_voicemail_pwd_key"))) {
                    bVMnumber.append(",")
                            .append(prefsWrapper.getPreferenceStringValue("pref_tango_voicemail_pwd_key"));
                }
                newDigits = bVMnumber.toString();
                break;

            default:
                // ACTION_AUTO and any other identity
                if (callingType == CELLULAR_CALL) {
                    // With mobile UC and the calling prompt enabled, the business override code is
                    // used when results already marks a business call and the personal code
                    // otherwise; in the personal case results is then marked as business.
                    if (hasMobileUC && TangoConfigManager.showCallingPrompt()) {
                        // override regardless of status
                        if (results.isBusinessCall) {
                            newDigits = prefsWrapper.getPreferenceStringValue("pref_business_override_code_key") + noPlusDigits;
                        } else {
                            newDigits = prefsWrapper.getPreferenceStringValue("pref_personal_override_code_key") + noPlusDigits;
                            results.isBusinessCall = true;
                        }
                        Log.e(THIS_FILE, "Updated digits to call : " + newDigits);
                    }
                }
                if (callingType == TWO_STAGE_CALL) {
                    newDigits = createTwoStageDialString(onlyNumberDigits);
                }
                break;
        }

        return newDigits;
    }

    /**
     * Builds prefix + access number without plus + pause + destination + '#'. For example, with
     * num "+441234567890", international prefix "011", pause count 2 and the prompt off, the part
     * after the access number is ",,011441234567890#".
     */
    private String createTwoStageDialString(String num) {
        String twoStageNumPlusPrefix;
        String pauseSeq = "";
        String twoStageNumberDigits;
        String intlDigits = prefsWrapper.getPreferenceStringValue("pref_tango_international_prefix");
        // Only the first '+' is replaced. Without a plus or an international prefix, the field
        // noPlusDigits is used rather than num, so it must already hold this destination.
        if (num.contains("+") && intlDigits != null && !intlDigits.isEmpty()) {
            twoStageNumberDigits = num.replaceFirst("\\+", intlDigits);
        } else {
            twoStageNumberDigits = noPlusDigits;
        }
        // A count of zero or less adds no pause characters.
        int defaultPauseCount = prefsWrapper.getPreferenceRealIntegerValue("pref_tango_twoStage_pauseCount_key");
        for (int i = 0; i < defaultPauseCount; i++) {
            pauseSeq = pauseSeq.concat(",");
        }

        if (prefsWrapper.getPreferenceBooleanValue("pref_tango_twoStage_prompt_key")) {
            // The prompt setting replaces all counted pauses with a single ';', the standard
            // dial-string wait character.
            pauseSeq = ";";
        }
        twoStageNumPlusPrefix = prefsWrapper.getPreferenceStringValue("pref_tango_twoStage_prefix_key") +
                TangoPhoneNumberUtils.getInstance().tangoE164noPlus(prefsWrapper.getPreferenceStringValue("pref_tango_twoStageNumber_key"))
                + pauseSeq + twoStageNumberDigits + '#';
        return twoStageNumPlusPrefix;
    }

    /**
     * Checks in this order: personal identities go cellular, handoff moves go VoIP, then VoIP is
     * tried when the preference is not cellular, and last comes the shared fallback chain. A
     * cellular preference only skips the VoIP attempt; data dial and two-stage fallbacks still
     * apply.
     */
    public int determineCallRoutingType(int callIdentity, int callingPref) {
        int runPreference = callingPref;

        // Personal calls and personal voicemail always go out as cellular calls
        if (callIdentity == ACTION_PERSONAL
                || callIdentity == ACTION_PERSONAL_VM) {
            Log.i(THIS_FILE, "determineCallRoutingType returning call identity Cellular_call");
            return CELLULAR_CALL;
        } else if (isVoipHandoffCall(callIdentity)) {
            return VOICE_OVER_IP_CALL;
        } else if (runPreference != CELLULAR_CALL) { // If Cellular call is not forced!
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // VoIP needs account 1 registered. On Wi-Fi both VoIP allow preferences must be on; on
            // any other network type canVoIPoverMobile decides. A Wi-Fi connection with VoIP not
            // allowed never tries mobile data and drops to the fallbacks.
            if (this.isAccountActive(1)) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (prefsWrapper.getPreferenceBooleanValue("pref_tango_allowVoip_key")
                            && prefsWrapper.getPreferenceBooleanValue("pref_tango_userAllowVoip_key")) {
                        runPreference = VOICE_OVER_IP_CALL;
                        return runPreference;
                    }
                } else if (canVoIPoverMobile()) {
                    runPreference = VOICE_OVER_IP_CALL;
                    return runPreference;
                }
            }

            // Voicemail calls should not be placed via Tango DataDial
            if (callIdentity == ACTION_BUSINESS_VM) {
                runPreference = CELLULAR_CALL;
            } else {
                // Data dial needs an active account or HTTP data dial support
                if (useTangoDataDial()
                    && (this.isAccountActive(1)
                        || TangoConfigManager.isHttpDataDialSupported())) {
                    // Data dial is chosen before two-stage; it needs the data dial preference plus
                    // either a registered account 1 or HTTP data dial support.
                    runPreference = DATA_DIAL_CALL;
                } else if (getTwoStageEnabled()) {
                    runPreference = TWO_STAGE_CALL;
                } else {
                    // The last resort is plain cellular, flagging the personal alert when no
                    // mobile UC, forced trunking or office direct option is set.
                    if (!useMobileUC()) {
                        alertPersonal = true;
                    }
                    runPreference = CELLULAR_CALL;
                }
            }
        } else {
            // Same fallback chain as above, reached when the calling type preference is cellular.
            Log.i(THIS_FILE, "Determine Call Routing found Voip Disabled");
            if (callIdentity == ACTION_BUSINESS_VM) {
                runPreference = CELLULAR_CALL;
            } else if (useTangoDataDial() && (this.isAccountActive(1) ||
                    TangoConfigManager.isHttpDataDialSupported())) {
                runPreference = DATA_DIAL_CALL;
            } else if (getTwoStageEnabled()) {
                runPreference = TWO_STAGE_CALL;
            } else {
                if (!useMobileUC()) {
                    alertPersonal = true;
                }
                runPreference = CELLULAR_CALL;
            }
        }

        return runPreference;
    }

    /**
     * The digits are put into the tel: URI without encoding. ACTION_CALL places the call directly
     * and needs the CALL_PHONE permission.
     */
    public Intent buildTangoIntent(String digits) {
        String uriString = "tel:".concat(digits);
        Intent tangoIntent = new Intent(Intent.ACTION_CALL);
        tangoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tangoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        tangoIntent.setData(Uri.parse(uriString));
        return tangoIntent;
    }

    public Intent buildTangoTwoStageIntent(String num, String origNum) {
        // Uri.encode escapes dial-string characters such as ',', ';' and '#', so the pauses and
        // terminator survive inside the gateway URI.
        String uriString = "tel:".concat(Uri.encode(num));
        Intent tangoIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", origNum, null));
        tangoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tangoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // These are the gateway extras the Android phone app reads: the intent data holds the
        // original number the user sees, and the gateway URI holds the number actually dialed.
        tangoIntent.putExtra("com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE", App.context.getPackageName());
        tangoIntent.putExtra("com.android.phone.extra.GATEWAY_URI", uriString);
        return tangoIntent;
    }

    /**
     * Mobile VoIP needs an active mobile data connection plus both the VoIP allow and use-cellular
     * preferences.
     */
    private boolean canVoIPoverMobile() {
        if (!UtilNetwork.isMobileDataConnected(mContext)) {
            return false;
        }

        return (prefsWrapper.getPreferenceBooleanValue("pref_tango_allowVoip_key") &&
                prefsWrapper.getPreferenceBooleanValue("pref_tango_use_cellular_key"));
    }

    /**
     * Reads the status row for the given account id through the content provider. It returns false
     * when no network is available, when the cursor is null or empty, or when reading the state
     * throws; the cursor is always closed in finally.
     */
    public boolean isAccountActive(int accountID) {
        if (!UtilNetwork.isNetworkAvailable(mContext)) {
            return false;
        }
        boolean ret = false;
        Cursor c = mContext.getContentResolver().query(
                ContentUris.withAppendedId(
                        SipProfile.ACCOUNT_STATUS_ID_URI_BASE,
                        accountID),
                        null,
                        null,
                        null,
                        null
        );

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    SipProfileState pst = new SipProfileState(c);
                    ret = pst.isActive();
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error trying to get sip profile states", e);
            } finally {
                c.close();
            }
        }

        return ret;
    }

    /**
     * True when any one of mobile UC, forced trunking or office direct is set; a null office
     * direct value counts as false.
     */
    public boolean useMobileUC() {
        final Boolean FALSE_HAS_OFFICE_DIRECT = false;
        Boolean hasOfficeDirect = prefsWrapper.getPreferenceBooleanValue("pref_hasOfficeDirect_key");

        if (hasOfficeDirect == null) {
            hasOfficeDirect = FALSE_HAS_OFFICE_DIRECT;
        }
        return (prefsWrapper.getPreferenceBooleanValue("pref_hasMobileUC_key") ||
                prefsWrapper.getPreferenceBooleanValue("pref_hasForcedTrunking_key") ||
                hasOfficeDirect);
    }

    /**
     * Data dial is off whenever no network is available, whatever the preference says.
     */
    public boolean useTangoDataDial() {
        if(!UtilNetwork.isNetworkAvailable(mContext)) {
            return false;
        }
        return prefsWrapper.getPreferenceBooleanValue("pref_tango_use_dataDial_key");
    }

    /**
     * Two-stage needs a non-empty access number as well as the enable preference.
     */
    public boolean getTwoStageEnabled() {
        if (TextUtils.isEmpty(prefsWrapper.getPreferenceStringValue("pref_tango_twoStageNumber_key"))) {
            return false;
        }
        return prefsWrapper.getPreferenceBooleanValue("pref_tango_use_twoStage_key");
    }

    public int getCallingTypePref() {
        // Read through SipConfigManager with the application context rather than prefsWrapper; a
        // missing value defaults to VoIP, so routing tries VoIP first.
        Integer callType = SipConfigManager.getPreferenceIntegerValue(mContext.getApplicationContext(), "pref_tango_call_type_key");
        if (callType == null) {
            callType = VOICE_OVER_IP_CALL;
        }
        return callType;
    }

    /**
     * Returns false when the preference is missing or reading it throws.
     */
    public boolean alwaysReplacePlus() {
        try {
            final Boolean FALSE_ALWAYS_REPLACE_PLUS = false;
            Boolean pref = prefsWrapper.getPreferenceBooleanValue("pref_tango_always_replace_plus");

            if (pref == null) {
                pref = FALSE_ALWAYS_REPLACE_PLUS;
            }
            return pref;
        } catch (Exception e) {
            Log.e(THIS_FILE, "Caught Exception retreiving config parm: TANGO_ALWAYS_REPLACE_PLUS while placing a call", e);
        }

        return false;
    }

    /**
     * An empty or missing prefix is returned as null, so callers only need a null check.
     */
    public String getInternationalPrefix() {
        try {
            String pref = prefsWrapper.getPreferenceStringValue("pref_tango_international_prefix");

            if (pref == null || pref.isEmpty()) {
                pref = null;
            }
            return pref;
        } catch (Exception e) {
            Log.e(THIS_FILE, "Caught Exception retreiving config parm: TANGO_INTERNATIONAL_PREFIX while placing a call.", e);
        }
        return null;
    }

    /**
     * Returns 0 (CELLULAR_CALL, the same value as ACTION_AUTO) when the bundle is null, lacks the
     * key or reading it throws.
     */
    public int getCallIdentity(Bundle b) {
        int retIdentity = CELLULAR_CALL;

        try {
            if (b != null) {
                retIdentity = b.getInt(CALL_ID_KEY, CELLULAR_CALL);
                Log.e(THIS_FILE, "Call Identity : " + retIdentity);
            }

        } catch (Exception e) {

        }

        return retIdentity;
    }

    /*
     * Screen Voip call for handoff
     * Location of error handling.
     */
    public CallHandlingLogicResults screenVoipCallHandoff(CallHandlingLogicResults results,
                                                          int callIdentity, SipCallSession call) {
        // Local wrapper that shadows the field; every read below passes an explicit default of
        // false.
        PreferencesProviderWrapper prefsWrapper = new PreferencesProviderWrapper(mContext);
        boolean wifiConnected = UtilNetwork.isWifiConnected(mContext);
        boolean mobileDataConnected = UtilNetwork.isMobileDataConnected(mContext);
        boolean inCellularCall = PhoneCapabilityTester.isCellCallInProgress(mContext);
        boolean allowVoip = prefsWrapper.getPreferenceBooleanValue("pref_tango_allowVoip_key", false);
        boolean allowCellularVoip = allowVoip && prefsWrapper.getPreferenceBooleanValue("pref_tango_use_cellular_key", false);
        boolean allowWifiVoip = allowVoip && prefsWrapper.getPreferenceBooleanValue("pref_tango_userAllowVoip_key", false);

        // The checks run in order and the first match sets the only alert. For example, with only
        // Wi-Fi VoIP allowed and Wi-Fi down, the NoWifi message is set; with both allowed, Wi-Fi
        // down and mobile data up, checking moves on to registration. No match leaves results
        // unchanged.
        if (allowWifiVoip && allowCellularVoip && !wifiConnected && !mobileDataConnected) {
            // wifi and cellular VOIP enabled, no wifi nor cellular connection
            results.setAlertVoipCallHandoff(R.string.tango_VoipHandoffFailNoNetworkConnection);
        }
        else if (!allowCellularVoip && !allowWifiVoip) {
            // both wifi and cellular VOIP disabled
            results.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailVoipDisabled);
        }
        else if (allowWifiVoip && !allowCellularVoip && !wifiConnected) {
            // wifi VOIP enabled, no wifi connection
            results.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailNoWifi);
        }
        else if (allowCellularVoip && !allowWifiVoip && !mobileDataConnected) {
            // cellular VOIP enabled, no cellular connection
            results.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailNoCellularData);
        }
        else if (!isAccountActive(1)) {
            // account not active
            results.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailNotRegistered);
        }
        else if (callIdentity == ACTION_CALLMOVE_CELLTOVOIP && !inCellularCall) {
            // no active cellular call for move to VOIP
            results.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailNoActiveCellCall);
        }
        else if (callIdentity == ACTION_CALLMOVE_VOIPTOCELL && call != null) {
            // call on hold for move to cellular
            if (call.isLocalHeld() || call.isRemoteHeld() || call.getMediaStatus() == 0) {
                results.setAlertVoipCallHandoff(R.string.tango_VoipCellHandoffFailCallOnHold);
            }
        }

        return results;
    }

    /**
     * Expects screenVoipCallHandoff to have set an alert resource id in results, since that id is
     * looked up as a string here.
     */
    public void displayVoipCallHandoffErrorMsg(CallHandlingLogicResults results) {
        String errMsg = mContext.getResources().getString(results.getAlertVoipCallHandoff_resourceId());
        Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the two call-move directions count as handoffs; ACTION_HANDOFF itself is not included.
     */
    private boolean isVoipHandoffCall(int callIdentity) {
        return (callIdentity == ACTION_CALLMOVE_CELLTOVOIP
                || callIdentity == ACTION_CALLMOVE_VOIPTOCELL);
    }

}
